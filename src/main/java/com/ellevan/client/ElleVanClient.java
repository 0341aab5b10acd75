/*
 * Client entry point: it installs JmSnapshotApplier::apply as the bridge callback for received
 * tiles, registers client networking, forwards join and disconnect to ClientSync, and drives three
 * per-tick processors.
 */
package com.ellevan.client;

import com.ellevan.ElleVan;
import com.ellevan.client.apply.JmSnapshotApplier;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ClientTileBridge;
import com.ellevan.network.ModNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

public class ElleVanClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The applier is installed before the client networking handlers are registered.
        ClientTileBridge.setApplier(JmSnapshotApplier::apply);
        ModNetworking.registerClient();

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> ClientSync.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientSync.onDisconnect());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs at the end of each client tick in a fixed order: sync state first, then
            // uploads, then pending applies.
            ClientSync.onClientTick();
            SnapshotUploadQueue.onClientTick();
            PendingApplyQueue.onClientTick();
        });

        ElleVan.LOGGER.info("ellevan client ready ({})",
            Minecraft.getInstance().getUser().getName());
    }
}
