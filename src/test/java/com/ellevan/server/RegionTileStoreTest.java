/*
 * Checks the server's region files, named r.<x>.<z>.jmregion. Negative chunks are floored into
 * their region. When records for a chunk are appended, loading keeps the latest one, and
 * compacting removes the stale records. A file with a corrupt header loads nothing.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class RegionTileStoreTest {
    private static final Identifier OVERWORLD = Identifier.parse("overworld");
    private final Path dim = Session.freshDir();

    @Test
    void negativeChunksLandInTheirOwnRegionAndSlot() throws Exception {
        // Chunk (-1, -1) lands in region (-1, -1) and chunk (-32, 31) in region (-1, 0): 32 chunks
        // per region, floored, so -32 gives -1 and 31 gives 0.
        RegionTileStore.writeTile(dim, tile(-1, -1, 1, "a"));
        RegionTileStore.writeTile(dim, tile(-32, 31, 2, "b"));
        assertEquals(List.of("-1,-1"), chunks(load(dim.resolve("r.-1.-1.jmregion"))));
        assertEquals(List.of("-32,31"), chunks(load(dim.resolve("r.-1.0.jmregion"))));
    }

    @Test
    void appendingKeepsTheLatestRecordAndCompactingDropsTheStaleOne() throws Exception {
        RegionTileStore.writeTile(dim, tile(3, 4, 1, "old"));
        // Two records for (3, 4) and one for (5, 4); loading gives two tiles, with the newer data
        // for (3, 4).
        RegionTileStore.writeTile(dim, tile(3, 4, 2, "new"));
        RegionTileStore.writeTile(dim, tile(5, 4, 3, "other"));
        Path region = dim.resolve("r.0.0.jmregion");
        long appended = Files.size(region);
        List<StoredTile> tiles = load(region);
        assertEquals(2, tiles.size());
        assertArrayEquals("new".getBytes(), tiles.stream().filter(t -> t.chunkX() == 3).findFirst().orElseThrow().compressedSnapshot());

        RegionTileStore.writeRegionCompact(dim, 0, 0, tiles);
        // Compacting drops the stale record, and the file is expected to shrink by 15 bytes.
        assertEquals(appended - 15, Files.size(region));
        assertEquals(chunks(tiles), chunks(load(region)));
    }

    @Test
    void aFileWithABadHeaderIsSkipped() throws Exception {
        RegionTileStore.writeTile(dim, tile(1, 1, 1, "a"));
        Path region = dim.resolve("r.0.0.jmregion");
        byte[] bytes = Files.readAllBytes(region);
        // Flipping bits in the first byte breaks the header; an all-zero file of 100 bytes also
        // loads nothing.
        bytes[0] ^= 0x7F;
        Files.write(region, bytes);
        assertTrue(load(region).isEmpty());
        Files.write(region, new byte[100]);
        assertTrue(load(region).isEmpty());
    }

    /**
     * The given string's bytes stand in as the tile's snapshot.
     */
    private static StoredTile tile(int x, int z, long timestamp, String data) {
        return new StoredTile(OVERWORLD, x, z, timestamp, data.getBytes());
    }

    private static List<StoredTile> load(Path region) throws Exception {
        List<StoredTile> tiles = new ArrayList<>();
        RegionTileStore.loadRegion(region, OVERWORLD, tiles::add);
        return tiles;
    }

    /**
     * Sorted so comparisons ignore load order.
     */
    private static List<String> chunks(List<StoredTile> tiles) {
        return tiles.stream().map(t -> t.chunkX() + "," + t.chunkZ()).sorted().toList();
    }
}
