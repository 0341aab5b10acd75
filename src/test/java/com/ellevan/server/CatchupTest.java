/*
 * Checks the catch-up on rejoin. The client is sent only chunks it lacks or holds at an older
 * timestamp, nearest first, and the newer version replaces the drawn one.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.Session;
import com.ellevan.network.ChunkTileUpdatePayload;

import host.Host;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class CatchupTest {
    @Test
    void aJoiningClientGetsOnlyWhatItLacksOrHoldsOlderNearestFirst() throws Exception {
        Session session = Session.start(Session.freshDir());
        Session.upload(session.second, 0, 0, "a", 1000);
        Session.upload(session.second, 1, 0, "b", 1000);
        // Past the 5-tick texture flush, so JourneyMap's folder holds the applied tiles.
        session.tick(6);
        Host.disconnect();
        // While the client is away: a far new chunk, a newer (1, 0) and a new (2, 0); (0, 0) is
        // unchanged and must not be resent.
        Session.upload(session.second, 9, 9, "far", 1000);
        Session.upload(session.second, 1, 0, "b, newer", 2000);
        Session.upload(session.second, 2, 0, "c", 1000);
        session.tick(1);

        int before = ServerPlayNetworking.sent(session.local).size();
        Host.connect(session.local, Session.SERVER_DATA);
        session.tick(6);
        // Sent nearest first: (1, 0), then (2, 0), then (9, 9).
        assertEquals(List.of("1,0", "2,0", "9,9"), coordinates(Session.tilesSentTo(session.local, before)));
        assertEquals("b, newer", Session.drawn(session.local.level().dimension(), 1, 0));
    }

    private static List<String> coordinates(List<ChunkTileUpdatePayload.TileEntry> tiles) {
        return tiles.stream().map(tile -> tile.chunkX() + "," + tile.chunkZ()).toList();
    }
}
