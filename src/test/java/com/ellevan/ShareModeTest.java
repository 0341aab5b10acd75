/*
 * Checks that a singleplayer integrated server shares nothing at first. Before the world is opened
 * to LAN, no upload reaches the server and no server config is written. Once the world is opened
 * to LAN, the config file appears and the client's hello reaches the server.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.network.ClientSyncHelloPayload;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class ShareModeTest {
    @Test
    void aSingleplayerWorldSharesOnlyOnceOpenedToLan() throws Exception {
        Path dir = Session.freshDir();
        Host.launchClient(dir);
        IntegratedServer server = Host.start(new IntegratedServer(dir.resolve("saves/world")));
        ServerPlayer local = Host.addPlayer(server, "Player");
        // Connects with no server list entry, as a singleplayer join does.
        Host.connect(local, null);
        Host.mapChunk(1, 1, "before LAN");
        Host.tick(server, 20);
        assertTrue(ServerPlayNetworking.received(local).isEmpty());
        assertFalse(Files.exists(dir.resolve("saves/world/serverconfig/ellevan-server.json")));

        // Opens the world to LAN; a single tick is then enough for both the config file and the
        // hello.
        server.publishServer();
        Host.tick(server, 1);
        assertTrue(Files.exists(dir.resolve("saves/world/serverconfig/ellevan-server.json")));
        assertTrue(ServerPlayNetworking.received(local).stream().anyMatch(ClientSyncHelloPayload.class::isInstance));
    }
}
