// The example host: plays Fabric Loader, Minecraft and JourneyMap around the mod for one short session.
// Usage: ExampleHost <game folder> <x,z>...  (the chunks the local JourneyMap maps)
package host;

import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Parses the chunk list from the arguments and launches the client with JourneyMap. It then starts
 * a server with the local player and one called Second, and has the local JourneyMap map each
 * chunk. Each later step ticks the server until its condition holds or the tick limit runs out,
 * then prints what was stored, relayed or drawn. The steps are an upload from Second, then a
 * disconnect and reconnect that brings catch-up tiles. Last comes the stop, after which every
 * region file is listed with its size.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ExampleHost <game folder> <x,z>...");
            System.exit(1);
        }
        Path gameDir = Path.of(args[0]).toAbsolutePath();
        List<ChunkPos> chunks = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] xz = args[i].split(",");
            chunks.add(new ChunkPos(Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())));
        }

        System.out.println("== 1. Launch through fabric.mod.json, JourneyMap " + Host.JOURNEYMAP_VERSION);
        Host.launchClient(gameDir);
        Minecraft mc = Minecraft.getInstance();

        System.out.println("== 2. Dedicated server on " + gameDir.resolve("world"));
        DedicatedServer server = Host.start(new DedicatedServer(gameDir.resolve("world")));
        ServerPlayer local = Host.addPlayer(server, mc.getUser().getName());
        ServerPlayer second = Host.addPlayer(server, "Second");
        ServerData serverData = new ServerData("Example server", "localhost");
        Host.connect(local, serverData);

        System.out.println("== 3. The local JourneyMap maps " + chunks);
        for (ChunkPos pos : chunks) {
            Host.mapChunk(pos.x(), pos.z(), content(local, pos.x(), pos.z()));
        }
        Host.tickUntil(server, () -> ServerTileCache.get().size() >= chunks.size(), 100);
        System.out.println("Server received " + ServerPlayNetworking.received(local).stream()
                .filter(ChunkTileUpdatePayload.class::isInstance).count() + " tile uploads from " + local.getGameProfile().name());
        printStored();
        System.out.println("Second player received: " + tilesIn(ServerPlayNetworking.sent(second), 0));

        ChunkPos own = new ChunkPos(chunks.get(0).x() + 1, chunks.get(0).z());
        System.out.println("== 4. The second player uploads chunk " + own.x() + "," + own.z());
        upload(second, own);
        ChunkRenderController drawn = JourneymapClient.getInstance().getChunkRenderController();
        Host.tickUntil(server, () -> drawn.drawn().containsKey(new ChunkRenderController.Drawn(Level.OVERWORLD, own)), 100);
        printDrawn(drawn);

        System.out.println("== 5. The local client leaves; the second player maps more; the client comes back");
        Host.disconnect();
        for (ChunkPos pos : chunks) {
            upload(second, new ChunkPos(pos.x(), pos.z() + 1));
        }
        Host.tick(server);
        int before = ServerPlayNetworking.sent(local).size();
        Host.connect(local, serverData);
        Host.tickUntil(server, () -> chunks.stream().allMatch(pos -> drawn.drawn().containsKey(
                new ChunkRenderController.Drawn(Level.OVERWORLD, new ChunkPos(pos.x(), pos.z() + 1)))), 600);
        System.out.println("Catch-up brought: " + tilesIn(ServerPlayNetworking.sent(local), before));
        printDrawn(drawn);

        System.out.println("== 6. The server stops");
        Host.disconnect();
        Host.stop(server);
        try (Stream<Path> files = Files.walk(gameDir.resolve("world"))) {
            files.filter(path -> path.toString().endsWith(".jmregion")).sorted().forEach(path -> {
                try {
                    System.out.println(gameDir.relativize(path) + " (" + Files.size(path) + " bytes)");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static String content(ServerPlayer player, int x, int z) {
        return ("chunk " + x + "," + z + " as mapped by " + player.getGameProfile().name() + ". ").repeat(16);
    }

    private static void upload(ServerPlayer player, ChunkPos pos) {
        Host.upload(player, Level.OVERWORLD, pos.x(), pos.z(), content(player, pos.x(), pos.z()), System.currentTimeMillis());
    }

    private static void printStored() {
        List<String> stored = new ArrayList<>();
        for (StoredTile tile : ServerTileCache.get().snapshot("global")) {
            stored.add(tile.dimension() + " " + tile.chunkX() + "," + tile.chunkZ() + " (" + tile.compressedSnapshot().length + " bytes)");
        }
        stored.sort(null);
        System.out.println("Server stored " + ServerTileCache.get().size() + " tiles in bucket global: " + stored);
    }

    private static List<String> tilesIn(List<?> payloads, int from) {
        List<String> tiles = new ArrayList<>();
        for (Object payload : payloads.subList(from, payloads.size())) {
            if (payload instanceof ChunkTileBatchPayload batch) {
                batch.tiles().forEach(tile -> tiles.add(tile.chunkX() + "," + tile.chunkZ()));
            }
        }
        return tiles;
    }

    private static void printDrawn(ChunkRenderController controller) {
        List<String> lines = new ArrayList<>();
        controller.drawn().forEach((key, data) -> lines.add(key.pos().x() + "," + key.pos().z() + ": \""
                + new String(data, StandardCharsets.UTF_8).split("\\. ")[0] + "\""));
        lines.sort(null);
        System.out.println("The local JourneyMap drew " + lines.size() + " chunks:");
        lines.forEach(line -> System.out.println("  " + line));
    }
}
