/*
 * Feeds putIfNewer tiles for one chunk and expects a tile to be accepted only when its timestamp
 * is strictly later and its bytes differ from the stored tile, with each bucket judged on its own.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class ServerTileCacheTest {
    private final ServerTileCache cache = ServerTileCache.get();

    @Test
    void onlyStrictlyNewerTilesWithOtherContentAreKeptPerBucket() {
        assertTrue(cache.putIfNewer("global", tile(1000, "a")));
        assertFalse(cache.putIfNewer("global", tile(1000, "b")));
        assertFalse(cache.putIfNewer("global", tile(2000, "a")));
        assertFalse(cache.putIfNewer("global", tile(500, "c")));
        // teams/red holds no tile for this chunk yet, so the timestamp 500 that global refused is
        // accepted here.
        assertTrue(cache.putIfNewer("teams/red", tile(500, "c")));
        assertTrue(cache.putIfNewer("global", tile(2000, "b")));
        assertEquals(2000, cache.snapshot("global").get(0).timestamp());
    }

    private static StoredTile tile(long timestamp, String data) {
        return new StoredTile(Identifier.parse("overworld"), 1, 1, timestamp, data.getBytes());
    }
}
