/*
 * Checks that a tile from another player is drawn into the local JourneyMap and recorded as known
 * at its timestamp. Such a tile is never uploaded back. A nether tile waits until the local player
 * moves to the nether.
 */
package com.ellevan.client.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ellevan.Session;
import com.ellevan.client.sync.ClientSync;

import host.Host;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ApplyTest {
    @Test
    void receivedTilesAreDrawnMarkedKnownAndNotUploadedBack() throws Exception {
        Session session = Session.start(Session.freshDir());
        Session.upload(session.second, 2, -1, "second's overworld", 1000);
        Host.upload(session.second, Level.NETHER, 3, 3, "second's nether", 1000);
        session.tick(40);

        assertEquals("second's overworld", Session.drawn(Level.OVERWORLD, 2, -1));
        // The applied timestamp is now recorded, so the same tile at 1000 no longer counts as
        // newer.
        assertFalse(ClientSync.isNewer(Level.OVERWORLD.identifier(), 2, -1, 1000));
        assertEquals(0, Session.uploadsFrom(session.local).size());
        // The nether tile stays undrawn while the player is in the overworld.
        assertNull(Session.drawn(Level.NETHER, 3, 3));

        Host.move(session.local, Level.NETHER, 0, 0);
        session.tick(2);
        assertEquals("second's nether", Session.drawn(Level.NETHER, 3, 3));
        assertEquals(0, Session.uploadsFrom(session.local).size());
    }
}
