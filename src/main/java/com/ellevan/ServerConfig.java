/*
 * Holds per-world server settings in static fields, stored as JSON under the world's serverconfig
 * folder. load resets the defaults, overlays whatever the file holds, then rewrites the file.
 * ElleVan calls it during sharing bootstrap, so each world starts from its own file or from
 * defaults. joinSyncTilesPerTick is meant to be read through its clamping getter.
 */
package com.ellevan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * World-scoped server configuration.
 */
public final class ServerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Primitive, so a parsed file always sets it, with no null check.
     */
    public static boolean ftbTeamsOnly = false;
    /** Max tiles per player per tick during join catch-up (clamped 1–64). */
    public static int joinSyncTilesPerTick = 8;

    public static int joinSyncTilesPerTick() {
        // Example: 0 gives 1 and 100 gives 64.
        return Math.max(1, Math.min(64, joinSyncTilesPerTick));
    }

    private ServerConfig() {
    }

    public static void load(MinecraftServer server) {
        Path path = configPath(server);
        // Starts from the defaults, so a world without a file does not keep the previous world's
        // values.
        ftbTeamsOnly = false;
        joinSyncTilesPerTick = 8;
        if (Files.exists(path)) {
            try (var reader = Files.newBufferedReader(path)) {
                // Gson returns null for an empty file, which leaves the defaults set above.
                var data = GSON.fromJson(reader, Data.class);
                if (data != null) {
                    ftbTeamsOnly = data.ftbTeamsOnly;
                    if (data.joinSyncTilesPerTick != null) {
                        joinSyncTilesPerTick = data.joinSyncTilesPerTick;
                    }
                }
            } catch (IOException | JsonParseException e) {
                // On failure the defaults set above remain and are then written out by save.
                ElleVan.LOGGER.warn("Failed to read server config", e);
            }
        }
        // Rewrites the file in normalised form, e.g. a stored joinSyncTilesPerTick of 200 is saved
        // back as 64.
        save(server);
    }

    public static void save(MinecraftServer server) {
        Path path = configPath(server);
        try {
            // The serverconfig folder may not exist yet in a new world.
            Files.createDirectories(path.getParent());
            try (var writer = Files.newBufferedWriter(path)) {
                GSON.toJson(new Data(ftbTeamsOnly, joinSyncTilesPerTick()), writer);
            }
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to write server config", e);
        }
    }

    private static Path configPath(MinecraftServer server) {
        // Resolved under the world root, so each save has its own file.
        return server.getWorldPath(LevelResource.ROOT)
            .resolve("serverconfig")
            .resolve("ellevan-server.json");
    }

    /**
     * The component names are the JSON keys, so renaming one changes the file format.
     */
    private record Data(boolean ftbTeamsOnly, Integer joinSyncTilesPerTick) {
    }
}
