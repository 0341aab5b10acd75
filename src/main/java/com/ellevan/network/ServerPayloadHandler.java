/*
 * Server-side handlers for the three client-to-server payloads. Each defers its work with
 * enqueueWork, so it runs on the game thread rather than the network thread. Each handler does
 * nothing unless the mod config is enabled, the sender is a ServerPlayer, and share mode is active
 * on that player's server. A tile upload is stored in the sender's team bucket and relayed only if
 * the cache accepts it. The hello and missing-batch messages drive CatchupSendQueue.
 */
package com.ellevan.network;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.RelayOutbox;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile;
import com.ellevan.server.team.TeamShare;
import com.ellevan.util.ShareMode;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {
    private ServerPayloadHandler() {
    }

    public static void handleTileUpdate(ChunkTileUpdatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Runs before the enabled check, so every tile packet is logged even when sharing is
            // off. A null snapshot array is logged as 0 bytes.
            ElleVan.LOGGER.info(
                    "Tile packet received {},{} ({} bytes)",
                    payload.chunkX(),
                    payload.chunkZ(),
                    payload.compressedSnapshot() != null ? payload.compressedSnapshot().length : 0);

            if (!Config.isEnabled()) {
                return;
            }
            // A packet without a ServerPlayer sender is warned about and dropped. The sync
            // handlers below drop such packets silently.
            if (!(context.player() instanceof ServerPlayer sender)) {
                ElleVan.LOGGER.warn("Tile packet missing ServerPlayer context");
                return;
            }
            if (!ShareMode.isServerActive(sender.level().getServer())) {
                return;
            }

            StoredTile stored = new StoredTile(
                    payload.dimension(),
                    payload.chunkX(),
                    payload.chunkZ(),
                    payload.timestamp(),
                    payload.compressedSnapshot());

            // The cache is keyed by the bucket TeamShare assigns to the sender, so tiles are
            // stored per bucket rather than globally.
            String bucket = TeamShare.bucketFor(sender);
            boolean accepted = ServerTileCache.get().putIfNewer(bucket, stored);
            // When putIfNewer declines the tile, the handler returns before logging acceptance or
            // relaying, so a declined upload never reaches other players.
            if (!accepted) {
                return;
            }

            ElleVan.LOGGER.info(
                    "Accepted tile {} {},{} from {} (bucket={})",
                    payload.dimension(),
                    payload.chunkX(),
                    payload.chunkZ(),
                    sender.getGameProfile().name(),
                    bucket);
            // Relay happens only after the tile is stored, passing the same StoredTile that went
            // into the cache.
            RelayOutbox.relay(sender, stored);
        });
    }

    public static void handleSyncHello(ClientSyncHelloPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!Config.isEnabled()) {
                return;
            }
            if (context.player() instanceof ServerPlayer player) {
                if (!ShareMode.isServerActive(player.level().getServer())) {
                    return;
                }
                // Catalog sync is started only for ServerPlayers on an active server. A hello
                // under any other conditions has no effect.
                CatchupSendQueue.startCatalogSync(player);
            }
        });
    }

    public static void handleMissingBatch(ClientMissingBatchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!Config.isEnabled()) {
                return;
            }
            if (context.player() instanceof ServerPlayer player) {
                if (!ShareMode.isServerActive(player.level().getServer())) {
                    return;
                }
                CatchupSendQueue.onMissingBatch(player, payload);
            }
        });
    }
}
