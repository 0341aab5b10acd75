/*
 * Checks that five tile uploads from the second player, after one server tick, reach the local
 * player as two batch payloads of four and one tiles. It also checks that the relayed bytes equal
 * what the server cache holds for that chunk in the global bucket, and that the uploader gets none
 * of its own tiles back.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;
import com.ellevan.network.ChunkTileBatchPayload;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RelayTest {
    @Test
    void acceptedTilesReachTheOtherPlayersNextTickInBatchesOfFour() throws Exception {
        Session session = Session.start(Session.freshDir());
        // Only payloads sent after this count are examined, so anything sent to the local player
        // while the session started is ignored.
        int before = ServerPlayNetworking.sent(session.local).size();
        for (int i = 0; i < 5; i++) {
            Session.upload(session.second, i, 7, "tile " + i, 1000 + i);
        }
        session.tick(1);

        var sent = ServerPlayNetworking.sent(session.local);
        List<Integer> batchSizes = sent.subList(before, sent.size()).stream()
                .filter(ChunkTileBatchPayload.class::isInstance)
                .map(payload -> ((ChunkTileBatchPayload) payload).tiles().size()).toList();
        // Five uploads split as 4 then 1, so a batch may hold at most four tiles.
        assertEquals(List.of(4, 1), batchSizes);
        var relayed = Session.tilesSentTo(session.local, before).get(0);
        var stored = ServerTileCache.get().bucketTiles("global")
                .get(new StoredTile.ChunkKey(Level.OVERWORLD.identifier(), relayed.chunkX(), relayed.chunkZ()));
        assertArrayEquals(stored.compressedSnapshot(), relayed.compressedSnapshot());
        assertTrue(Session.tilesSentTo(session.second, 0).isEmpty());
    }
}
