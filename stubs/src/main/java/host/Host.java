// The example host's engine, standing in for Fabric Loader and Minecraft around the mod: launches it
// through fabric.mod.json, runs a server and the local client joined to it, fires their events and ticks,
// and lets the local JourneyMap map chunks. Used by ExampleHost and by the tests.
package host;

import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.util.SnapshotCompression;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import journeymap.client.JourneymapClient;
import journeymap.client.io.FileHandler;
import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;
import journeymap.client.task.multi.MapPlayerTask;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class Host {
    public static final String JOURNEYMAP_VERSION = "26.1-6.0.0";

    private Host() {
    }

    /** Sets up Fabric Loader, applies the mod's mixins and calls its entrypoints in Fabric's order. */
    public static void launch(Path gameDir, EnvType env, Map<String, String> mods) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.setEnvironmentType(env);
        loader.setMods(mods);
        Minecraft.getInstance().gameDirectory = gameDir.toFile();
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (var config : mod.getAsJsonArray("mixins")) {
            Mixins.load(config.getAsString(), env == EnvType.CLIENT);
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String kind : List.of("preLaunch", "main", env == EnvType.CLIENT ? "client" : "server")) {
            if (!entrypoints.has(kind)) {
                continue;
            }
            for (var name : entrypoints.getAsJsonArray(kind)) {
                Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                switch (kind) {
                    case "preLaunch" -> ((PreLaunchEntrypoint) entrypoint).onPreLaunch();
                    case "main" -> ((ModInitializer) entrypoint).onInitialize();
                    default -> ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
    }

    /** A client launch with JourneyMap installed. */
    public static void launchClient(Path gameDir) throws Exception {
        launch(gameDir, EnvType.CLIENT, Map.of("journeymap", JOURNEYMAP_VERSION));
    }

    /** Fires server started for a new server. */
    public static <S extends MinecraftServer> S start(S server) {
        // Fires only SERVER_STARTED; Fabric's SERVER_STARTING and the world loading of a real
        // start do not happen.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** Fires server stopping. */
    public static void stop(MinecraftServer server) {
        // Fires only SERVER_STOPPING; the SERVER_STOPPED event and the real shutdown that Fabric
        // and Minecraft run after it do not happen.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /** Puts a player on the server, in the overworld at chunk 0,0. */
    public static ServerPlayer addPlayer(MinecraftServer server, String name) {
        // The id hashes the bare name, unlike Minecraft's offline mode, which hashes
        // "OfflinePlayer:" followed by the name.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server.getLevel(Level.OVERWORLD), new GameProfile(id, name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * Joins the local client to the player's server as that player (serverData null for the integrated
     * server), fires the client join event and turns JourneyMap's mapping on.
     */
    public static void connect(ServerPlayer player, ServerData serverData) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = player.level().getServer();
        if (server.getPlayerList().getPlayer(player.getUUID()) == null) {
            server.getPlayerList().placeNewPlayer(player);
        }
        mc.setConnection(new ClientPacketListener(player), serverData,
                server instanceof IntegratedServer integrated ? integrated : null);
        move(player, player.level().dimension(), player.chunkPosition().x(), player.chunkPosition().z());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), ClientPlayNetworking::send, mc);
        JourneymapClient.getInstance().setMapping(true);
    }

    /** Moves a player; the local client follows its own player, JourneyMap forgetting the last dimension. */
    public static void move(ServerPlayer player, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        player.moveTo(player.level().getServer().getLevel(dimension), pos);
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null || !connection.serverPlayer().getUUID().equals(player.getUUID())) {
            return;
        }
        if (mc.level == null || !mc.level.dimension().equals(dimension)) {
            mc.level = new ClientLevel(dimension);
            JMChunkCache.INSTANCE.clear();
        }
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.player.moveTo(mc.level, pos);
    }

    /** The local client leaves: both sides' disconnect events fire, then the connection is dropped. */
    public static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        ServerPlayer player = connection.serverPlayer();
        MinecraftServer server = player.level().getServer();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player), server);
        server.getPlayerList().remove(player);
        mc.setConnection(null, null, null);
        mc.level = null;
        mc.player = null;
        JourneymapClient.getInstance().setMapping(false);
        JMChunkCache.INSTANCE.clear();
    }

    /** One tick of the server and then of the client: queued work first, then the end-of-tick event. */
    public static void tick(MinecraftServer server) {
        // Server and client tick here one after the other on the calling thread; in Minecraft they
        // run on separate threads.
        server.runAllTasks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        Minecraft mc = Minecraft.getInstance();
        mc.runAllTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick(server);
        }
    }

    /** Ticks until the condition holds, at most maxTicks; returns whether it held. */
    public static boolean tickUntil(MinecraftServer server, BooleanSupplier condition, int maxTicks) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            tick(server);
        }
        return condition.getAsBoolean();
    }

    /** A chunk whose bytes are the given content. */
    public static LevelChunk chunk(int x, int z, String content) {
        return new LevelChunk(new ChunkPos(x, z), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The local JourneyMap maps a chunk of the client's dimension: draws it, saves its region, reports it rendered. */
    public static void mapChunk(int x, int z, String content) {
        Minecraft mc = Minecraft.getInstance();
        ChunkMD chunkMD = new ChunkMD(chunk(x, z, content), mc.level.dimension());
        MapType mapType = MapType.day(mc.level.dimension());
        RegionCoord region = RegionCoord.fromChunkPos(FileHandler.getJMWorldDir(mc), mapType, x, z);
        JourneymapClient.getInstance().getChunkRenderController().renderChunk(region, mapType, chunkMD);
        RegionImageCache.INSTANCE.updateTextures(true, false);
        new MapPlayerTask().onChunkRendered(chunkMD);
    }

    /** The player's client uploads a tile, as a client running the mod would. */
    public static void upload(ServerPlayer player, ResourceKey<Level> dimension, int x, int z, String content, long timestamp) {
        ServerPlayNetworking.receive(player, tile(dimension, x, z, content, timestamp));
    }

    /** A tile as another player's client would upload it: the chunk's snapshot, encoded and compressed. */
    public static ChunkTileUpdatePayload tile(ResourceKey<Level> dimension, int x, int z, String content, long timestamp) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        JMChunkSnapshot.fromLevelChunk(chunk(x, z, content), null).encode(buf);
        byte[] raw = new byte[buf.readableBytes()];
        buf.readBytes(raw);
        buf.release();
        return new ChunkTileUpdatePayload(dimension.identifier(), x, z, timestamp, SnapshotCompression.compress(raw));
    }
}
