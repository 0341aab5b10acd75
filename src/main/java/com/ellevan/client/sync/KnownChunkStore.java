/*
 * Saves and restores the client's per-chunk timestamp map as JSON under config/ellevan/known, one
 * file per server key. ClientSync calls scheduleSave on each mark, and onClientTick counts down to
 * the write. flushPendingSave and save write at once on disconnect, and load merges the file back
 * when the hello is sent. A file is ignored when its saved JourneyMap world dir differs from the
 * current one, or when it lists chunks but JourneyMap has no tile images. Writes go to a temporary
 * file that is then moved over the target.
 */
package com.ellevan.client.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellevan.ElleVan;
import com.ellevan.server.StoredTile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import journeymap.client.io.FileHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** Persists the set of chunk timestamps this client already has, per server/world. */
public final class KnownChunkStore {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Written into every file; load does not read it back.
     */
    private static final int FORMAT_VERSION = 2;
    /** Ticks to wait before writing a scheduled save. */
    private static final int SAVE_DEBOUNCE_TICKS = 200;

    /**
     * Key of the save waiting on the countdown, null when nothing is pending. A later schedule
     * replaces both key and countdown, so steady marking keeps pushing the write back.
     */
    private static String pendingSaveKey;
    private static int ticksUntilSave;

    private KnownChunkStore() {}

    public static void load(String serverKey, Map<StoredTile.ChunkKey, Long> into) {
        // Keys beginning with "unknown", the fallback ClientSync uses when it finds neither a
        // server ip nor an integrated server, are never read.
        if (serverKey == null || serverKey.startsWith("unknown")) {
            return;
        }
        Path file = fileForKey(serverKey);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedKnown data = GSON.fromJson(reader, PersistedKnown.class);
            if (data == null || data.chunks == null) {
                return;
            }
            String worldId = currentJmWorldId();
            // The check is skipped when either dir is null, so a file without jmWorldId, or an
            // unresolved current dir, still loads.
            if (worldId != null && data.jmWorldId != null && !worldId.equals(data.jmWorldId)) {
                ElleVan.LOGGER.info(
                        "Ignoring persisted known map chunks for {} (JourneyMap world dir changed)",
                        serverKey
                );
                return;
            }
            if (!data.chunks.isEmpty() && journeyMapTerrainLooksEmpty()) {
                ElleVan.LOGGER.info(
                        "Ignoring {} persisted known map chunks for {} (JourneyMap terrain is empty)",
                        data.chunks.size(),
                        serverKey
                );
                return;
            }
            int loaded = 0;
            for (ChunkEntry entry : data.chunks) {
                // Entries without a dimension are skipped. Merging with max means a disk value
                // never lowers one already in memory: disk 400 against memory 700 stays 700.
                if (entry == null || entry.d == null) {
                    continue;
                }
                Identifier dimension = Identifier.parse(entry.d);
                into.merge(new StoredTile.ChunkKey(dimension, entry.x, entry.z), entry.t, Math::max);
                loaded++;
            }
            ElleVan.LOGGER.info("Loaded {} persisted known map chunks for {}", loaded, serverKey);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to load known map chunks from {}", file, e);
        }
    }

    /** Drop in-memory cache when JourneyMap has no saved terrain (stale disk or missing mod data). */
    public static void discardIfJourneyMapEmpty(Map<StoredTile.ChunkKey, Long> known) {
        if (known == null || known.isEmpty()) {
            return;
        }
        if (journeyMapTerrainLooksEmpty()) {
            ElleVan.LOGGER.info(
                    "Clearing {} in-memory known map chunks because JourneyMap terrain is empty",
                    known.size()
            );
            known.clear();
        }
    }

    public static void save(String serverKey, Map<StoredTile.ChunkKey, Long> known) {
        // An empty map is never written, so an existing file keeps its old contents rather than
        // being replaced by an empty list.
        if (serverKey == null || serverKey.startsWith("unknown") || known.isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(storeDir());
            Path file = fileForKey(serverKey);
            // The JSON is written to a .tmp sibling first, so the target file is only replaced by
            // a fully written one.
            Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");

            PersistedKnown data = new PersistedKnown();
            data.version = FORMAT_VERSION;
            data.jmWorldId = currentJmWorldId();
            data.chunks = new ArrayList<>(known.size());
            for (Map.Entry<StoredTile.ChunkKey, Long> entry : known.entrySet()) {
                StoredTile.ChunkKey key = entry.getKey();
                data.chunks.add(new ChunkEntry(
                        key.dimension().toString(),
                        key.chunkX(),
                        key.chunkZ(),
                        entry.getValue()
                ));
            }

            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(data, writer);
            }
            try {
                // An atomic move is tried first; if the file system refuses, a plain replacing
                // move is used.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to save known map chunks for {}", serverKey, e);
        }
    }

    /** Queue a debounced save. */
    public static void scheduleSave(String serverKey) {
        if (serverKey == null || serverKey.startsWith("unknown")) {
            return;
        }
        pendingSaveKey = serverKey;
        ticksUntilSave = SAVE_DEBOUNCE_TICKS;
    }

    /** Save a queued write now, e.g. on disconnect. */
    public static void flushPendingSave(Map<StoredTile.ChunkKey, Long> known) {
        if (pendingSaveKey == null) {
            return;
        }
        save(pendingSaveKey, known);
        pendingSaveKey = null;
        ticksUntilSave = 0;
    }

    public static void onClientTick(Map<StoredTile.ChunkKey, Long> known) {
        if (pendingSaveKey == null) {
            return;
        }
        // Pre-decrement: starting from 200, the save runs on the 200th tick call after the last
        // schedule.
        if (--ticksUntilSave > 0) {
            return;
        }
        save(pendingSaveKey, known);
        pendingSaveKey = null;
    }

    public static String currentJmWorldId() {
        try {
            File worldDir = FileHandler.getJMWorldDir(Minecraft.getInstance());
            // The canonical path makes the same directory compare equal against the saved
            // jmWorldId even when it is reached through different path forms.
            return worldDir == null ? null : worldDir.getCanonicalPath();
        } catch (Exception e) {
            return null;
        }
    }

    /** True only when JourneyMap has no tile files for this world folder. */
    public static boolean journeyMapTerrainLooksEmpty() {
        try {
            File worldDir = FileHandler.getJMWorldDir(Minecraft.getInstance());
            // A missing or non-directory world dir counts as empty, which makes load and
            // discardIfJourneyMapEmpty drop known chunks.
            if (worldDir == null || !worldDir.isDirectory()) {
                return true;
            }
            // The walk goes at most six levels below the world dir, and any image file found there
            // counts as terrain.
            try (Stream<Path> walk = Files.walk(worldDir.toPath(), 6)) {
                return walk.filter(Files::isRegularFile)
                        .noneMatch(KnownChunkStore::isTerrainFile);
            }
        } catch (Exception e) {
            // A failure while walking counts as not empty, so an error never discards known
            // chunks.
            return false;
        }
    }

    private static boolean isTerrainFile(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".webp");
    }

    private static Path storeDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve("ellevan")
                .resolve("known");
    }

    private static Path fileForKey(String serverKey) {
        // Colons, slashes, backslashes and square brackets become underscores, so "a:b/c" becomes
        // "a_b_c".
        String safe = serverKey.replace(':', '_')
                .replace('/', '_')
                .replace('\\', '_')
                .replace('[', '_')
                .replace(']', '_');
        if (safe.length() > 100) {
            // Names over 100 characters are cut to 60, and the hex hash of the full key is
            // appended so keys sharing a prefix usually still get different files.
            safe = safe.substring(0, 60) + "_" + Integer.toHexString(serverKey.hashCode());
        }
        return storeDir().resolve(safe + ".json");
    }

    /**
     * Gson maps fields by name, so version, jmWorldId, chunks, d, x, z and t are the JSON keys;
     * renaming any of them stops existing files from loading those values.
     */
    private static final class PersistedKnown {
        int version;
        String jmWorldId;
        List<ChunkEntry> chunks;
    }

    private static final class ChunkEntry {
        final String d;
        final int x;
        final int z;
        final long t;

        ChunkEntry(String d, int x, int z, long t) {
            this.d = d;
            this.x = x;
            this.z = z;
            this.t = t;
        }
    }
}
