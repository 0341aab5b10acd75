/*
 * Handles each catalog batch the server sends during catch-up. It asks ClientSync whether each
 * entry's timestamp beats what this client knows, collects the chunks that do, and returns them to
 * the server under the same batch id. Nothing happens unless share mode is active.
 */
package com.ellevan.client.sync;

import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.network.ServerCatalogBatchPayload;

import java.util.ArrayList;
import java.util.List;

/** Client-side catch-up: compare server batch to local knowledge and request tiles the server has newer. */
public final class CatalogSync {
    private CatalogSync() {}

    public static void onCatalogBatch(ServerCatalogBatchPayload payload) {
        if (!ClientShareMode.isActive()) {
            return;
        }

        List<ClientMissingBatchPayload.Key> missing = new ArrayList<>();
        for (ServerCatalogBatchPayload.Entry entry : payload.entries()) {
            // A chunk this client has never recorded counts as newer, so it is always requested.
            if (ClientSync.isNewer(entry.dimension(), entry.chunkX(), entry.chunkZ(), entry.timestamp())) {
                missing.add(new ClientMissingBatchPayload.Key(
                        entry.dimension(),
                        entry.chunkX(),
                        entry.chunkZ()
                ));
            }
        }

        // A reply goes out even when no entry is newer, so each batch gets an answer under its id.
        ModNetworking.sendToServer(new ClientMissingBatchPayload(payload.batchId(), missing));

        if (payload.last()) {
            ElleVan.LOGGER.info(
                    "Finished catalog catch-up compare (last batch={}, missingInBatch={})",
                    payload.batchId(),
                    missing.size()
            );
        }
    }
}
