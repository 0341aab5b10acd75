/*
 * Splits a list of stored tiles into ChunkTileBatchPayload packets of at most Config.BATCH_SIZE
 * tiles each and sends them to one player in list order.
 */
package com.ellevan.network;

import com.ellevan.Config;
import com.ellevan.server.StoredTile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds and sends chunk tile batches.
 */
public final class TileBatchSender {
    private TileBatchSender() {
    }

    public static void send(ServerPlayer player, List<StoredTile> tiles) {
        // Empty input sends nothing, rather than an empty batch.
        if (tiles.isEmpty()) return;
        List<ChunkTileUpdatePayload.TileEntry> batch = new ArrayList<>(Config.BATCH_SIZE);
        for (var tile : tiles) {
            batch.add(new ChunkTileUpdatePayload.TileEntry(
                    tile.dimension(),
                    tile.chunkX(),
                    tile.chunkZ(),
                    tile.timestamp(),
                    tile.compressedSnapshot()
            ));
            // With a batch size of 50 and 120 tiles, two full batches of 50 are sent here and the
            // last 20 after the loop.
            if (batch.size() >= Config.BATCH_SIZE) {
                // List.copyOf snapshots the batch, because this same list is cleared and refilled
                // right after.
                ModNetworking.sendToPlayer(new ChunkTileBatchPayload(List.copyOf(batch)), player);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            ModNetworking.sendToPlayer(new ChunkTileBatchPayload(List.copyOf(batch)), player);
        }
    }
}
