package com.ellevan;

import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;

import host.Host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A launched client joined to a dedicated server as "Player", beside a server-only "Second" player. */
public final class Session {
    public static final ServerData SERVER_DATA = new ServerData("Test server", "localhost");

    public final Path gameDir;
    public final DedicatedServer server;
    public final ServerPlayer local;
    public final ServerPlayer second;

    /**
     * Launches the client first, then a dedicated server whose world is gameDir/world, then both
     * players. Only start connects the local one.
     */
    private Session(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        Host.launchClient(gameDir);
        server = Host.start(new DedicatedServer(gameDir.resolve("world")));
        local = Host.addPlayer(server, "Player");
        second = Host.addPlayer(server, "Second");
    }

    /**
     * A new folder under target/games; not a JUnit temporary folder, which the mod's background writer
     * may still be writing into when JUnit deletes it.
     */
    public static Path freshDir() {
        try {
            Path games = Files.createDirectories(Path.of("target", "games"));
            // The name is unique for each call, so tests never share files. It is made absolute so
            // later resolves do not depend on the working directory.
            return Files.createTempDirectory(games, "game").toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Launches and connects the local client. */
    public static Session start(Path gameDir) throws Exception {
        Session session = new Session(gameDir);
        // Tests that rejoin reuse this same entry, so files named after the server
        // ("remote_localhost", "Test_server") match.
        Host.connect(session.local, SERVER_DATA);
        return session;
    }

    public void tick(int ticks) {
        Host.tick(server, ticks);
    }

    /** The player uploads an overworld tile as its client would. */
    public static void upload(ServerPlayer player, int x, int z, String content, long timestamp) {
        // Always the overworld; use Host.upload directly for another dimension.
        Host.upload(player, Level.OVERWORLD, x, z, content, timestamp);
    }

    /** The tiles sent to a player in tile batches, from the given payload index on. */
    public static List<ChunkTileUpdatePayload.TileEntry> tilesSentTo(ServerPlayer player, int from) {
        List<ChunkTileUpdatePayload.TileEntry> tiles = new ArrayList<>();
        // "from" indexes every payload sent to the player, not just tile batches. Take
        // sent(player).size() before an action to count only what follows it.
        var sent = ServerPlayNetworking.sent(player);
        for (Object payload : sent.subList(from, sent.size())) {
            // Other payloads, such as catalog pages, are skipped.
            if (payload instanceof ChunkTileBatchPayload batch) {
                tiles.addAll(batch.tiles());
            }
        }
        return tiles;
    }

    /** The tile uploads received from a player's client. */
    public static List<ChunkTileUpdatePayload> uploadsFrom(ServerPlayer player) {
        // Only tile uploads count. Hello and missing-batch payloads are left out.
        return ServerPlayNetworking.received(player).stream()
                .filter(ChunkTileUpdatePayload.class::isInstance).map(ChunkTileUpdatePayload.class::cast).toList();
    }

    /** What the local JourneyMap drew for an overworld chunk, or null. */
    public static String drawn(ResourceKey<Level> dimension, int x, int z) {
        // Keyed by dimension and chunk position. The bytes are read back as UTF-8, the same
        // encoding Host used for the content.
        byte[] data = JourneymapClient.getInstance().getChunkRenderController().drawn()
                .get(new ChunkRenderController.Drawn(dimension, new ChunkPos(x, z)));
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
