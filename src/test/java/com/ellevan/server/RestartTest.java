/*
 * Writes a tile in the older per-file layout, starts a session and expects it moved under the
 * global bucket, then adds one uploaded tile. The test then stops the server and starts a new one
 * on the same world folder. After the stop the cache must be empty and no .bin file may remain.
 * After the restart every earlier tile, the legacy one included, must come back with the same
 * timestamp and bytes.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;

import host.Host;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RestartTest {
    @Test
    void stoppingAndStartingGivesBackTheTilesAndMovesTheLegacyLayout() throws Exception {
        Path dir = Session.freshDir();
        Path storage = dir.resolve("world/ellevan");
        // The folder name joins namespace and path of the dimension with an underscore, and the
        // file name is x_z, here 4,-4 in the nether.
        writeLegacyTile(storage.resolve("minecraft_the_nether/4_-4.bin"), "minecraft:the_nether", 4, -4, 777, "legacy");
        Session session = Session.start(dir);
        assertFalse(Files.exists(storage.resolve("minecraft_the_nether")));
        assertTrue(Files.isDirectory(storage.resolve("global/minecraft_the_nether")));

        Session.upload(session.second, 5, 5, "kept", 1000);
        session.tick(1);
        var before = ServerTileCache.get().snapshot("global");
        // Two tiles: the migrated legacy tile and the upload at 5,5.
        assertEquals(2, before.size());
        Host.stop(session.server);
        // The cache must be empty after stopping, so the lookups after the restart can only
        // succeed by reading the stored files again.
        assertEquals(0, ServerTileCache.get().size());
        try (Stream<Path> files = Files.walk(storage)) {
            assertTrue(files.noneMatch(path -> path.toString().endsWith(".bin")));
        }

        // No session is started this time and nothing is uploaded, so every tile checked below has
        // to come from disk.
        Host.start(new DedicatedServer(dir.resolve("world")));
        var tiles = ServerTileCache.get().bucketTiles("global");
        for (StoredTile tile : before) {
            StoredTile loaded = tiles.get(tile.key());
            assertEquals(tile.timestamp(), loaded.timestamp());
            assertArrayEquals(tile.compressedSnapshot(), loaded.compressedSnapshot());
        }
        var legacy = tiles.get(new StoredTile.ChunkKey(Level.NETHER.identifier(), 4, -4));
        assertEquals("legacy", new String(legacy.compressedSnapshot(), StandardCharsets.UTF_8));
    }

    /** The per-tile file of the older storage: version 2, dimension, x, z, timestamp, length, bytes. */
    static void writeLegacyTile(Path file, String dimension, int x, int z, long timestamp, String data) throws Exception {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeInt(2);
            out.writeUTF(dimension);
            out.writeInt(x);
            out.writeInt(z);
            out.writeLong(timestamp);
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            // The length prefix is the UTF-8 byte count, which differs from the character count
            // for non-ASCII text.
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }
}
