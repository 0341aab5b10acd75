/*
 * Tracks the newest map timestamp this client holds per chunk and drives the join handshake with
 * the server. onJoin, or a LAN publish noticed on tick, calls beginJoinSync. That method either
 * resumes the in-memory map for the same server key or clears it and defers a disk load.
 * onClientTick then waits for JourneyMap or a timeout, loads from disk, sends the hello, and
 * leaves catalog batches to be compared through isNewer. mark raises timestamps and schedules
 * debounced saves, and onDisconnect flushes and saves, remembering the key so the next join can
 * resume.
 */
package com.ellevan.client.sync;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ClientSyncHelloPayload;
import com.ellevan.network.ModNetworking;
import com.ellevan.server.StoredTile;
import com.ellevan.util.WorldSessionKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;

/** Client-side sync: hello/resume, catalog diff, receive older-map push. */
public final class ClientSync {
    /**
     * Entries only rise through merge with max, except for the full clears on a fresh join and
     * when JourneyMap terrain looks empty.
     */
    private static final Map<StoredTile.ChunkKey, Long> knownTimestamps = new ConcurrentHashMap<>();
    private static boolean awaitingJoinSync;
    private static int joinWaitTicks;
    private static boolean joinHelloSent;
    /** Load persisted known chunks after JourneyMap world dir is ready. */
    private static boolean knownLoadPending;
    /** Normalized key for the currently loaded known-map session. */
    private static String activeServerKey;
    /** Set when a disconnect occurred; tells next join to resume instead of full resync. */
    private static String resumableServerKey;

    private ClientSync() {}

    /** True if this timestamp is newer than what this client already has for the chunk. */
    public static boolean isNewer(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        // An equal timestamp is not newer: with 500 known, a server value of 500 is skipped and
        // 501 is requested.
        Long known = knownTimestamps.get(new StoredTile.ChunkKey(dimension, chunkX, chunkZ));
        return known == null || timestamp > known;
    }

    /** Record timestamp we already have (catalog match or applied server push). */
    public static void mark(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        // Math::max keeps the later value, so marking 300 after 500 leaves 500, yet the save is
        // still scheduled.
        knownTimestamps.merge(
                new StoredTile.ChunkKey(dimension, chunkX, chunkZ),
                timestamp,
                Math::max
        );
        // Until a join sets activeServerKey it is null, and scheduleSave ignores the call, so such
        // marks stay in memory only.
        KnownChunkStore.scheduleSave(activeServerKey);
    }

    /** Record timestamp from a local JourneyMap/queue capture. */
    public static void markLocal(Identifier dimension, int chunkX, int chunkZ, long timestamp) {
        mark(dimension, chunkX, chunkZ, timestamp);
    }

    /** Sends no known chunks; the client compares the server catalog itself using {@link #isNewer}. */
    public static List<ClientSyncHelloPayload.KnownChunk> exportKnownForHello() {
        return List.of();
    }

    public static void onJoin() {
        if (!ClientShareMode.isActive()) {
            ElleVan.LOGGER.info("Singleplayer: map sharing idle (enable via Open to LAN or join a server)");
            return;
        }
        beginJoinSync();
    }

    public static void onDisconnect() {
        // Loads what is on disk first if the hello never came, so the saves below keep it.
        ensureKnownLoaded();
        SnapshotUploadQueue.flushAll();
        // A save still counting down is written now under its own key instead of waiting out its
        // ticks; the active key is then saved directly as well.
        KnownChunkStore.flushPendingSave(knownTimestamps);
        if (activeServerKey != null) {
            KnownChunkStore.save(activeServerKey, knownTimestamps);
        }
        SnapshotUploadQueue.clear();
        // Keeping this key lets beginJoinSync skip the clear when the next join reaches the same
        // server.
        resumableServerKey = activeServerKey;
        activeServerKey = null;
        awaitingJoinSync = false;
        joinHelloSent = false;
        joinWaitTicks = 0;
        knownLoadPending = false;
    }

    public static void onClientTick() {
        maybeStartAfterLanPublish();
        KnownChunkStore.onClientTick(knownTimestamps);

        if (!awaitingJoinSync || joinHelloSent || !Config.enabled
                || !ClientShareMode.isActive()) {
            return;
        }
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }

        // Ticks are counted only while connected. The hello goes out once JourneyMap reports ready
        // or the count reaches Config.JOIN_SYNC_TIMEOUT_TICKS, whichever comes first.
        joinWaitTicks++;
        if (!JourneyMapReady.isReady() && joinWaitTicks < Config.JOIN_SYNC_TIMEOUT_TICKS) {
            return;
        }

        // Both flags flip before sending, so this branch runs once per join.
        joinHelloSent = true;
        awaitingJoinSync = false;
        // The disk load happens here rather than at join, so load can compare against JourneyMap's
        // current world dir and terrain files.
        ensureKnownLoaded();
        KnownChunkStore.discardIfJourneyMapEmpty(knownTimestamps);
        ModNetworking.sendToServer(new ClientSyncHelloPayload(exportKnownForHello()));
        ElleVan.LOGGER.info(
                "Requested server map catch-up (ready={}, ticks={}, knownLocal={})",
                JourneyMapReady.isReady(),
                joinWaitTicks,
                knownTimestamps.size()
        );
    }

    private static void maybeStartAfterLanPublish() {
        if (!Config.enabled || !ClientShareMode.isActive()) {
            return;
        }
        // A hello already sent, a sync already waiting or an active key means sharing has already
        // started for this connection.
        if (joinHelloSent || awaitingJoinSync || activeServerKey != null) {
            return;
        }
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ElleVan.LOGGER.info("LAN published: starting map sharing");
        beginJoinSync();
    }

    private static void beginJoinSync() {
        String key = currentServerKey();
        // Resume only when the last disconnect left a key equal to the current one. Reconnecting
        // to the same ip keeps the known map and pending applies, while a different server clears
        // both and marks a disk load as due.
        boolean resume = resumableServerKey != null && resumableServerKey.equals(key);
        if (!resume) {
            knownTimestamps.clear();
            PendingApplyQueue.clear();
            knownLoadPending = true;
        } else {
            knownLoadPending = false;
        }
        resumableServerKey = null;
        activeServerKey = key;
        // With sharing disabled, awaitingJoinSync stays false and the tick never sends the hello.
        awaitingJoinSync = Config.enabled;
        joinWaitTicks = 0;
        joinHelloSent = false;
        ElleVan.LOGGER.info(
                "Waiting for JourneyMap before server map catch-up (resume={}, pending={}, knownLoadPending={})",
                resume,
                PendingApplyQueue.size(),
                knownLoadPending
        );
    }

    private static void ensureKnownLoaded() {
        if (!knownLoadPending) {
            return;
        }
        // Cleared before loading, so a load that fails or finds nothing is not retried on later
        // calls.
        knownLoadPending = false;
        KnownChunkStore.load(activeServerKey, knownTimestamps);
    }

    private static String currentServerKey() {
        Minecraft mc = Minecraft.getInstance();
        ServerData data = mc.getCurrentServer();
        // Remote servers are keyed by ip and the integrated server by its own key. Otherwise the
        // key is "unknown", which KnownChunkStore refuses to load or save.
        if (data != null && data.ip != null && !data.ip.isEmpty()) {
            return WorldSessionKey.legacyRemote(data.ip);
        }
        if (mc.hasSingleplayerServer()) {
            return WorldSessionKey.legacyIntegrated();
        }
        return "unknown";
    }
}
