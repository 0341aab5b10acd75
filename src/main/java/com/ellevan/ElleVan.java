/*
 * Common entry point: it loads the client Config, registers server networking, and ties the
 * server-side sharing subsystems to lifecycle and tick events. Sharing is set up lazily by
 * ensureSharing, which runs at server start and again at the end of every tick until ShareMode
 * first reports the server active, then sets the flag so later calls return at once. The
 * sharingBootstrapped flag gates both ticking and shutdown, so the outboxes are ticked and the
 * cache saved only after setup has happened.
 */
package com.ellevan;

import com.ellevan.network.ModNetworking;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.RelayOutbox;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.TilePersistQueue;
import com.ellevan.server.team.FtbTeamsAccess;
import com.ellevan.util.ShareMode;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElleVan implements ModInitializer {
    public static final String MODID = "ellevan";
    public static final Logger LOGGER = LoggerFactory.getLogger("ellevan");
    /**
     * Per-instance flag, reset on start and on stop, so a later server in the same process
     * bootstraps again.
     */
    private boolean sharingBootstrapped;

    @Override
    public void onInitialize() {
        Config.load();
        ModNetworking.registerServer();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Cleared before the check so every server start is judged afresh by ShareMode.
            sharingBootstrapped = false;
            ensureSharing(server);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (!sharingBootstrapped) {
                return;
            }
            // Order on shutdown: outgoing queues are emptied, the persist queue is drained and
            // stopped, then the cache is saved and only afterwards cleared, so the save still sees
            // every tile.
            RelayOutbox.clear();
            CatchupSendQueue.clear();
            TilePersistQueue.drainAndStop();
            ServerTileCache.get().save(server);
            ServerTileCache.get().clear();
            sharingBootstrapped = false;
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Called every tick because the server may report active only after start; once
            // bootstrapped this returns immediately.
            ensureSharing(server);
            if (!sharingBootstrapped) {
                return;
            }
            RelayOutbox.tick(server);
            CatchupSendQueue.tick(server);
        });

        // Per-player catch-up state is dropped on disconnect whether or not sharing was
        // bootstrapped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            CatchupSendQueue.drop(handler.player.getUUID()));

        LOGGER.info("ellevan common ready");
    }

    private void ensureSharing(MinecraftServer server) {
        if (sharingBootstrapped || !ShareMode.isServerActive(server)) {
            return;
        }
        TilePersistQueue.start();
        ServerConfig.load(server);
        FtbTeamsAccess.warmUp();
        ServerTileCache.get().load(server);
        // The flag is set only after all setup steps have run, so the tick handlers never run
        // against a half-initialised cache.
        sharingBootstrapped = true;
        LOGGER.info("JourneyMap Shared Maps server cache loaded ({} tiles)", ServerTileCache.get().size());
    }
}
