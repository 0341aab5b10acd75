/*
 * Checks a full launch. The default config enables sharing, and the three upload and two download
 * payload types are registered. A chunk mapped locally is uploaded and relayed to the other
 * player, and a tile from that player is drawn locally. It also checks that a client whose
 * JourneyMap is older than 6, or missing, fails with a message naming the installed version or
 * "(not installed)". On the server side the same check does not throw.
 */
package com.ellevan.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;
import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ClientSyncHelloPayload;
import com.ellevan.network.ServerCatalogBatchPayload;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class LaunchTest {
    /**
     * Each test instance gets its own game folder.
     */
    private final Path dir = Session.freshDir();

    @Test
    void launchRegistersPayloadsAndReceiversAndHooksJourneyMap() throws Exception {
        Session session = Session.start(dir);
        assertTrue(Files.readString(dir.resolve("config/ellevan.json")).contains("\"enabled\": true"));
        PayloadTypeRegistry up = PayloadTypeRegistry.serverboundPlay();
        PayloadTypeRegistry down = PayloadTypeRegistry.clientboundPlay();
        assertTrue(up.isRegistered(ChunkTileUpdatePayload.TYPE) && up.isRegistered(ClientSyncHelloPayload.TYPE)
                && up.isRegistered(ClientMissingBatchPayload.TYPE));
        assertTrue(down.isRegistered(ChunkTileBatchPayload.TYPE) && down.isRegistered(ServerCatalogBatchPayload.TYPE));

        // Mapped by JourneyMap, captured by the mixins, received and relayed by the server.
        Host.mapChunk(1, 2, "launch");
        session.tick(2);
        // Exactly one upload from the local client and one tile relayed to the second player after
        // two ticks.
        assertEquals(1, Session.uploadsFrom(session.local).size());
        assertEquals(1, Session.tilesSentTo(session.second, 0).size());
        // Sent by the server, received by the client's receiver and applied.
        Session.upload(session.second, 5, 5, "from second", 1000);
        session.tick(3);
        assertEquals("from second", Session.drawn(session.local.level().dimension(), 5, 5));
    }

    @Test
    void clientWithoutJourneyMap6IsRefusedAndServerSkipsTheCheck() {
        // Launches with only the given mod versions installed; 5.9.3 is below major 6.
        var tooOld = assertThrows(RuntimeException.class,
                () -> Host.launch(dir, EnvType.CLIENT, Map.of("journeymap", "26.1-5.9.3")));
        assertTrue(tooOld.getMessage().contains("Installed: 26.1-5.9.3"), tooOld.getMessage());
        var missing = assertThrows(RuntimeException.class, () -> Host.launch(dir, EnvType.CLIENT, Map.of()));
        assertTrue(missing.getMessage().contains("(not installed)"), missing.getMessage());

        // With the loader switched to the server side, the same pre-launch hook must not throw.
        FabricLoader.getInstance().setEnvironmentType(EnvType.SERVER);
        assertDoesNotThrow(() -> new JourneyMapRequirement().onPreLaunch());
    }
}
