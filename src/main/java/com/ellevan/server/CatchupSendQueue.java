/*
 * Streams a player's shared tile bucket to them in two phases, both driven by tick. A catalog scan
 * sends chunk keys and timestamps in numbered batches, the client answers each batch with the keys
 * it lacks, and only those tiles are queued for paced sending. startCatalogSync creates per-player
 * scan state. Each tick first advances scans, queuing any batch left unanswered too long in full,
 * then drains each player's send queue by a configured budget. Two concurrent maps keyed by player
 * id hold the scans and the queues, and drop and clear empty both.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;
import com.ellevan.ServerConfig;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.network.ServerCatalogBatchPayload;
import com.ellevan.network.TileBatchSender;
import com.ellevan.server.team.TeamShare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-authoritative catch-up:
 * 1) send compact catalog metadata (dimension/chunk/timestamp) in bounded batches
 * 2) receive client-missing requests
 * 3) send only missing tile payloads
 */
public final class CatchupSendQueue {

    /**
     * Upper bound on tiles one player's scan walks per tick; the walk may emit several catalog
     * batches of ServerCatalogBatchPayload.MAX_ENTRIES entries each.
     */
    private static final int CATALOG_TILES_PER_TICK = 2_000;
    /**
     * Ticks a sent catalog batch may wait for a reply, counted in processCatalogScans; once
     * reached, every tile of the batch is queued as if the client had requested them all.
     */
    private static final int PENDING_BATCH_TIMEOUT_TICKS = 400;

    public static void startCatalogSync(ServerPlayer player) {
        UUID id = player.getUUID();
        // Removing any earlier scan first discards its pending batches, so replies to them later
        // match no batch id in the new state.
        CATALOG_SCANS.remove(id);

        String bucket = TeamShare.bucketFor(player);
        ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> tiles = ServerTileCache.get().bucketTiles(bucket);
        // An absent or empty bucket logs zero counters and creates no scan state, so tick has
        // nothing to advance for this player.
        if (tiles == null || tiles.isEmpty()) {
            ElleVan.LOGGER.info(
                    "Catalog catch-up for {} from bucket {}: offered=0, requested=0, skipped=0, buffer=0",
                    player.getGameProfile().name(),
                    bucket
            );
            return;
        }

        // The scan keeps a live iterator over the concurrent map's values, which is weakly
        // consistent: tiles added or removed mid-scan may or may not be offered.
        CATALOG_SCANS.put(id, new CatalogScanState(id, bucket, tiles.values().iterator(), tiles.size()));
        ElleVan.LOGGER.info(
                "Starting catalog catch-up for {} from bucket {} ({} tiles)",
                player.getGameProfile().name(),
                bucket,
                tiles.size()
        );
    }

    /**
     * Appends to any queue the player already has rather than replacing it.
     */
    public static void enqueue(ServerPlayer player, List<StoredTile> tiles) {
        enqueue(player, tiles, false);
    }

    public static void onMissingBatch(ServerPlayer player, ClientMissingBatchPayload payload) {
        CatalogScanState state = CATALOG_SCANS.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Removing the batch before use makes a repeated or late reply with the same id a no-op
        // and keeps the timeout from also sending it.
        PendingBatch pending = state.pending.remove(payload.batchId());
        if (pending == null) {
            return;
        }

        // Client keys are rebuilt as ChunkKey so they compare with tile.key(). Only tiles of this
        // batch are checked, so unknown keys are ignored; a batch of 3 tiles answered with 1 of
        // them plus a stray key gives requested +1, skipped +2.
        Set<StoredTile.ChunkKey> wanted = new HashSet<>(payload.keys().size() * 2);
        for (ClientMissingBatchPayload.Key key : payload.keys()) {
            wanted.add(new StoredTile.ChunkKey(key.dimension(), key.chunkX(), key.chunkZ()));
        }

        List<StoredTile> toSend = new ArrayList<>(wanted.size());
        for (StoredTile tile : pending.tiles) {
            if (wanted.contains(tile.key())) {
                toSend.add(tile);
            } else {
                state.skipped++;
            }
        }

        state.requested += toSend.size();
        enqueue(player, toSend, false);
        // A reply may settle the last outstanding batch, so completion is checked here as well as
        // in tick.
        maybeFinish(player, state);
    }

    /**
     * Sorts a copy by distance from the player; replace swaps in a new queue, otherwise the tiles
     * are appended. Null or empty input returns early, so no empty queue is ever created.
     */
    private static void enqueue(ServerPlayer player, List<StoredTile> tiles, boolean replace) {
        if (player == null || tiles == null || tiles.isEmpty()) {
            return;
        }
        List<StoredTile> ordered = new ArrayList<>(tiles);
        sortByDistance(player, ordered);
        if (replace) {
            QUEUES.put(player.getUUID(), new ArrayDeque<>(ordered));
            return;
        }
        // compute makes get-or-create and append one atomic step for this player's key.
        QUEUES.compute(player.getUUID(), (id, queue) -> {
            ArrayDeque<StoredTile> next = queue != null ? queue : new ArrayDeque<>();
            next.addAll(ordered);
            return next;
        });
    }

    /**
     * Call each server tick to drain a small batch to every connected player.
     */
    public static void tick(MinecraftServer server) {
        // Scans run first so tiles queued this tick by timeouts can go out in the same pass.
        processCatalogScans(server);
        if (QUEUES.isEmpty()) {
            return;
        }
        // The budget is at least 1 even when the configured value is zero or negative.
        int budget = Math.max(1, ServerConfig.joinSyncTilesPerTick());
        Iterator<Map.Entry<UUID, ArrayDeque<StoredTile>>> it = QUEUES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<StoredTile>> entry = it.next();
            // A player no longer online loses their whole queue.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            ArrayDeque<StoredTile> queue = entry.getValue();
            if (queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            // With a budget of 50, a queue of 120 sends 50 now and keeps 70 for later ticks; a
            // queue of 30 sends all 30 and its entry is removed below.
            List<StoredTile> slice = new ArrayList<>(Math.min(budget, queue.size()));
            for (int i = 0; i < budget && !queue.isEmpty(); i++) {
                slice.add(queue.poll());
            }
            try {
                TileBatchSender.send(player, slice);
            } catch (Exception e) {
                ElleVan.LOGGER.warn("Failed paced map send to {}, dropping remainder", player.getGameProfile().name(), e);
                it.remove();
                continue;
            }
            if (queue.isEmpty()) {
                it.remove();
            }
        }
    }

    public static void drop(UUID playerId) {
        QUEUES.remove(playerId);
        CATALOG_SCANS.remove(playerId);
    }

    public static void clear() {
        QUEUES.clear();
        CATALOG_SCANS.clear();
    }

    /**
     * Number of tiles still waiting to be sent; used only for the final log line.
     */
    private static int buffered(UUID playerId) {
        ArrayDeque<StoredTile> queue = QUEUES.get(playerId);
        return queue == null ? 0 : queue.size();
    }

    /**
     * For each scanning player: age and expire pending batches, advance the scan by one tick's
     * share, then check for completion.
     */
    private static void processCatalogScans(MinecraftServer server) {
        if (CATALOG_SCANS.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, CatalogScanState>> it = CATALOG_SCANS.entrySet().iterator();
        while (it.hasNext()) {
            CatalogScanState state = it.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if (player == null) {
                it.remove();
                continue;
            }

            if (!state.pending.isEmpty()) {
                // Timed-out ids are gathered first and removed in a second loop.
                List<Integer> timedOut = new ArrayList<>();
                for (Map.Entry<Integer, PendingBatch> e : state.pending.entrySet()) {
                    e.getValue().ticksAlive++;
                    if (e.getValue().ticksAlive >= PENDING_BATCH_TIMEOUT_TICKS) {
                        timedOut.add(e.getKey());
                    }
                }
                for (int batchId : timedOut) {
                    PendingBatch pending = state.pending.remove(batchId);
                    // An empty batch, such as the closing marker, simply expires without queuing
                    // anything.
                    if (pending != null && !pending.tiles.isEmpty()) {
                        ElleVan.LOGGER.warn(
                                "Catalog batch {} for {} timed out; sending full batch ({} tiles)",
                                batchId,
                                player.getGameProfile().name(),
                                pending.tiles.size()
                        );
                        state.requested += pending.tiles.size();
                        enqueue(player, pending.tiles, false);
                    }
                }
            }

            if (!state.scanComplete) {
                int scanned = 0;
                List<StoredTile> batchTiles = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
                List<ServerCatalogBatchPayload.Entry> batchEntries = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);

                // Batches are cut every MAX_ENTRIES tiles; when the per-tick limit stops the walk
                // mid-batch, the remainder is still sent this tick, with last set to false.
                while (scanned < CATALOG_TILES_PER_TICK && state.iterator.hasNext()) {
                    StoredTile tile = state.iterator.next();
                    scanned++;
                    state.offered++;
                    batchTiles.add(tile);
                    batchEntries.add(new ServerCatalogBatchPayload.Entry(
                            tile.dimension(),
                            tile.chunkX(),
                            tile.chunkZ(),
                            tile.timestamp()
                    ));

                    if (batchEntries.size() >= ServerCatalogBatchPayload.MAX_ENTRIES) {
                        sendCatalogBatch(player, state, batchTiles, batchEntries, false);
                        batchTiles = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
                        batchEntries = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
                    }
                }

                // If the final full batch inside the loop used up the iterator, it went out with
                // last false, so an empty batch with last true is sent to mark the end.
                boolean finished = !state.iterator.hasNext();
                if (!batchEntries.isEmpty()) {
                    sendCatalogBatch(player, state, batchTiles, batchEntries, finished);
                } else if (finished) {
                    sendCatalogBatch(player, state, List.of(), List.of(), true);
                }
                if (finished) {
                    state.scanComplete = true;
                }
            }

            // finishedLogged is only set in maybeFinish, which also removes this entry from
            // CATALOG_SCANS, so the iterator removal repeats that removal.
            if (state.scanComplete) {
                maybeFinish(player, state);
                if (state.finishedLogged) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The tiles are registered under the new id before the payload goes out, so a reply can be
     * matched to them.
     */
    private static void sendCatalogBatch(
            ServerPlayer player,
            CatalogScanState state,
            List<StoredTile> tiles,
            List<ServerCatalogBatchPayload.Entry> entries,
            boolean last
    ) {
        // Batch ids run on across scans, so a late reply to an earlier scan matches no new batch.
        int batchId = nextBatchId++;
        state.pending.put(batchId, new PendingBatch(tiles));
        ModNetworking.sendToPlayer(new ServerCatalogBatchPayload(batchId, last, List.copyOf(entries)), player);
    }

    /**
     * Completion needs a finished scan and no outstanding batch; the flag keeps the summary from
     * being logged twice.
     */
    private static void maybeFinish(ServerPlayer player, CatalogScanState state) {
        if (state.scanComplete && state.pending.isEmpty() && !state.finishedLogged) {
            logFinished(player, state);
            state.finishedLogged = true;
            CATALOG_SCANS.remove(state.playerId);
        }
    }

    private static void logFinished(ServerPlayer player, CatalogScanState state) {
        ElleVan.LOGGER.info(
                "Catalog catch-up for {} from bucket {}: offered={}, requested={}, skipped={}, buffer={}",
                player.getGameProfile().name(),
                state.bucket,
                state.offered,
                state.requested,
                state.skipped,
                buffered(player.getUUID())
        );
    }

    /**
     * Ordering puts tiles in the player's current dimension first, nearest chunk first.
     */
    private static void sortByDistance(ServerPlayer player, List<StoredTile> tiles) {
        Identifier dim = player.level().dimension().identifier();
        int px = player.chunkPosition().x();
        int pz = player.chunkPosition().z();
        tiles.sort((a, b) -> Integer.compare(distanceScore(a, dim, px, pz), distanceScore(b, dim, px, pz)));
    }

    /**
     * Chebyshev chunk distance, plus 1,000,000 for another dimension. For a player at chunk (0,0)
     * in their own dimension, a tile at (3,-5) scores 5, while a tile at (1,1) elsewhere scores
     * 1,000,001.
     */
    private static int distanceScore(StoredTile tile, Identifier dim, int px, int pz) {
        int otherDim = tile.dimension().equals(dim) ? 0 : 1_000_000;
        return otherDim + Math.max(Math.abs(tile.chunkX() - px), Math.abs(tile.chunkZ() - pz));
    }

    /**
     * Per-player send queues of tiles already ordered by distance, drained a slice per tick.
     */
    private static final ConcurrentHashMap<UUID, ArrayDeque<StoredTile>> QUEUES = new ConcurrentHashMap<>();
    /**
     * At most one catalog scan per player.
     */
    private static final ConcurrentHashMap<UUID, CatalogScanState> CATALOG_SCANS = new ConcurrentHashMap<>();
    /**
     * One counter shared by all players and scans, so each batch id is distinct.
     */
    private static int nextBatchId;

    /**
     * offered counts tiles listed in catalog batches, requested counts tiles queued through
     * replies or timeouts, and skipped counts tiles a reply did not ask for.
     */
    private static final class CatalogScanState {
        private final UUID playerId;
        private final String bucket;
        private final Iterator<StoredTile> iterator;
        /**
         * Touched both by reply handling and by tick, so it is a concurrent map.
         */
        private final Map<Integer, PendingBatch> pending = new ConcurrentHashMap<>();
        private int offered;
        private int requested;
        private int skipped;
        private boolean scanComplete;
        private boolean finishedLogged;

        private CatalogScanState(UUID playerId, String bucket, Iterator<StoredTile> iterator, int ignoredSize) {
            this.playerId = playerId;
            this.bucket = bucket;
            this.iterator = iterator;
        }
    }

    /**
     * Tiles behind one catalog batch, copied at construction; ticksAlive rises by one per tick
     * until a reply or the timeout removes the batch.
     */
    private static final class PendingBatch {
        private final List<StoredTile> tiles;
        private int ticksAlive;

        private PendingBatch(List<StoredTile> tiles) {
            this.tiles = List.copyOf(tiles);
        }
    }

    private CatchupSendQueue() {
    }
}
