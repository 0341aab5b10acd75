/*
 * Uploads a tile for chunk -33,40 and expects it in the global bucket and then in its region file
 * on disk. It then sends an older tile and a newer one with identical content, and expects the
 * stored timestamp to stay at 1000.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class StoreTest {
    @Test
    void newerDifferentTilesAreKeptInTheSendersBucketAndWrittenToRegionFiles() throws Exception {
        Session session = Session.start(Session.freshDir());
        var key = new StoredTile.ChunkKey(Level.OVERWORLD.identifier(), -33, 40);
        Session.upload(session.second, -33, 40, "first", 1000);
        session.tick(1);
        assertEquals(1000, ServerTileCache.get().bucketTiles("global").get(key).timestamp());

        // Chunk -33,40 maps to region -2,1, as 32-chunk regions with floor division give: -33/32
        // rounds down to -2 and 40/32 to 1.
        Path region = session.gameDir.resolve("world/ellevan/global/minecraft_overworld/r.-2.1.jmregion");
        List<StoredTile> onDisk = new ArrayList<>();
        // The file is polled every 50 ms for up to about five seconds, because the test does not
        // expect the write to be on disk right after the tick.
        for (int i = 0; i < 100 && onDisk.isEmpty(); i++) {
            Thread.sleep(50);
            RegionTileStore.loadRegion(region, Level.OVERWORLD.identifier(), onDisk::add);
        }
        assertTrue(onDisk.size() == 1 && onDisk.get(0).chunkX() == -33 && onDisk.get(0).timestamp() == 1000);

        Session.upload(session.second, -33, 40, "older", 500);
        Session.upload(session.second, -33, 40, "first", 2000);
        session.tick(1);
        assertEquals(1000, ServerTileCache.get().bucketTiles("global").get(key).timestamp());
    }
}
