/*
 * Checks the client's queue of received tiles waiting to be drawn. Past its cap, the queue drops
 * tiles from other dimensions first and then the farthest tile. A tile is given up after 30 failed
 * tries. Both tests set the client's static state directly instead of starting a session.
 */
package com.ellevan.client.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Config;
import com.ellevan.Session;
import com.ellevan.server.StoredTile;
import com.mojang.authlib.GameProfile;

import host.Host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import journeymap.client.JourneymapClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class PendingApplyQueueTest {
    private static final Identifier OVERWORLD = Level.OVERWORLD.identifier();
    /**
     * A tile with empty content; its compressed snapshot is reused for every enqueue.
     */
    private static final byte[] EMPTY_CHUNK = Host.tile(Level.OVERWORLD, 0, 0, "", 1).compressedSnapshot();

    @Test
    void pastTheCapOtherDimensionsGoFirstThenTheFarthest() {
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(new ClientLevel(Level.OVERWORLD), new GameProfile(UUID.randomUUID(), "Player"));
        // The assertions below expect the queue to stop at 256 entries even with this field set to
        // 1.
        Config.maxPendingApplies = 1;
        PendingApplyQueue.enqueue(Level.NETHER.identifier(), 0, 0, 1, EMPTY_CHUNK);
        PendingApplyQueue.enqueue(OVERWORLD, 100, -3, 1, EMPTY_CHUNK);
        // 1 nether tile, 1 far overworld tile and 255 more make 257 enqueues; the queue holds 256,
        // and the nether tile, in another dimension from the player, is the one dropped.
        for (int i = 0; i < 255; i++) {
            PendingApplyQueue.enqueue(OVERWORLD, i % 16, i / 16, 1, EMPTY_CHUNK);
        }
        assertEquals(256, PendingApplyQueue.size());
        assertFalse(pending().containsKey(new StoredTile.ChunkKey(Level.NETHER.identifier(), 0, 0)));
        // The queue is now full of overworld tiles, so the newcomer at (-5, 5) stays and the
        // farthest tile, (100, -3), is dropped.
        PendingApplyQueue.enqueue(OVERWORLD, -5, 5, 1, EMPTY_CHUNK);
        assertFalse(pending().containsKey(new StoredTile.ChunkKey(OVERWORLD, 100, -3)));
        assertTrue(pending().containsKey(new StoredTile.ChunkKey(OVERWORLD, -5, 5)));
    }

    @Test
    void aTileIsGivenUpAfter30FailedTries() {
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = Session.freshDir().toFile();
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.setConnection(null, new ServerData("Test server", "localhost"), null);
        // Sets up the client state a try needs: game folder, level, server entry and JourneyMap
        // mapping. The queue is then cleared so tiles enqueued by the other test do not count.
        JourneymapClient.getInstance().setMapping(true);
        PendingApplyQueue.clear();
        // A chunk with no content never renders, so every try fails.
        PendingApplyQueue.enqueue(OVERWORLD, 7, 7, 1, EMPTY_CHUNK);
        // After 29 ticks the tile is still queued; the 30th failed try removes it.
        for (int i = 0; i < 29; i++) {
            PendingApplyQueue.onClientTick();
        }
        assertEquals(1, PendingApplyQueue.size());
        PendingApplyQueue.onClientTick();
        assertEquals(0, PendingApplyQueue.size());
    }

    /**
     * Reads the queued keys and timestamps into a fresh map through mergeKnownInto.
     */
    private static Map<StoredTile.ChunkKey, Long> pending() {
        Map<StoredTile.ChunkKey, Long> known = new HashMap<>();
        PendingApplyQueue.mergeKnownInto(known);
        return known;
    }
}
