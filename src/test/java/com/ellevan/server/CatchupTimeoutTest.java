/*
 * Checks that when a client sends its hello but never answers the catalog, the server sends the
 * whole page after 400 ticks.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;
import com.ellevan.network.ClientSyncHelloPayload;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.junit.jupiter.api.Test;

class CatchupTimeoutTest {
    @Test
    void aCatalogPageLeftUnansweredIsSentWholeAfter400Ticks() throws Exception {
        Session session = Session.start(Session.freshDir());
        Session.upload(session.local, 3, 3, "a", 1000);
        Session.upload(session.local, 4, 4, "b", 1000);
        session.tick(1);
        // The second player has no client to answer the catalog.
        int before = ServerPlayNetworking.sent(session.second).size();
        // A hello with no known chunks, faked as received from the second player.
        ServerPlayNetworking.receive(session.second, new ClientSyncHelloPayload(List.of()));
        session.tick(300);
        assertTrue(Session.tilesSentTo(session.second, before).isEmpty());
        // After 410 ticks in all, both tiles uploaded by the local player have been sent.
        session.tick(110);
        assertEquals(2, Session.tilesSentTo(session.second, before).size());
    }
}
