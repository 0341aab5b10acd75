/*
 * Keeps the client settings in static fields, reads them from a JSON file in the Fabric config
 * directory, and writes them straight back. Two tunables are raw fields read through clamping
 * getters, and the constants set fixed queue, batching and flush limits. load has to run before
 * the file's values apply; ElleVan calls it from onInitialize.
 */
package com.ellevan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client configuration (controls how shared chunks are applied locally).
 */
public final class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initialises, so FabricLoader must already be available the
     * first time Config is touched.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("ellevan.json");

    public static boolean enabled = true;
    /**
     * The raw value may be out of range; callers read it through maxAppliesPerTick(), which clamps
     * it, e.g. 0 gives 1 and 40 gives 16.
     */
    public static int maxAppliesPerTick = 4;
    public static int maxPendingApplies = 16384;

    public static final int MAX_UPLOADS_PER_TICK = 4;
    public static final int UPLOAD_DEBOUNCE_MS = 3000;
    public static final int MAX_QUEUE_SIZE = 512;
    public static final int BATCH_SIZE = 4;
    public static final int JOIN_SYNC_TIMEOUT_TICKS = 200;
    public static final int MAX_APPLY_ATTEMPTS = 30;
    public static final int TEXTURE_FLUSH_INTERVAL_TICKS = 5;

    public static boolean isEnabled() {
        return enabled;
    }

    /** Max applies per client tick (clamped 1–16). */
    public static int maxAppliesPerTick() {
        return Math.max(1, Math.min(16, maxAppliesPerTick));
    }

    /** Max chunks held in the pending-apply queue (clamped 256–65536). */
    public static int maxPendingApplies() {
        // Example: a stored 100 reads as 256 and 100000 reads as 65536.
        return Math.max(256, Math.min(65536, maxPendingApplies));
    }

    private Config() {
    }

    public static void load() {
        if (Files.exists(PATH)) {
            try (var reader = Files.newBufferedReader(PATH)) {
                // Gson returns null for an empty file, so the current values stay as they are.
                var data = GSON.fromJson(reader, Data.class);
                if (data != null) {
                    enabled = data.enabled;
                    // The two limits are boxed so that a missing key leaves the default; enabled
                    // is primitive and is copied unconditionally.
                    if (data.maxAppliesPerTick != null) {
                        maxAppliesPerTick = data.maxAppliesPerTick;
                    }
                    if (data.maxPendingApplies != null) {
                        maxPendingApplies = data.maxPendingApplies;
                    }
                }
            } catch (IOException | JsonParseException e) {
                // On a read or parse failure the fields keep their previous values, and save below
                // overwrites the file with them.
                ElleVan.LOGGER.warn("Failed to read config", e);
            }
        }
        // Rewriting after load normalises the file, e.g. maxPendingApplies 100 in the file stays
        // 100 in the field but is written back as 256.
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            try (var writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(new Data(enabled, maxAppliesPerTick(), maxPendingApplies()), writer);
            }
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to write config", e);
        }
    }

    /**
     * The record component names are the JSON keys, so renaming one changes the file format.
     */
    private record Data(boolean enabled, Integer maxAppliesPerTick, Integer maxPendingApplies) {
    }
}
