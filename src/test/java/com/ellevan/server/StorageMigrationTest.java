/*
 * Runs StorageMigration as a separate Java process over a storage root holding a global region
 * file with two writes for one chunk and a legacy per-tile file in a team bucket. It expects exit
 * code 0, a report of two migrated tiles, a smaller region file and the legacy tile rewritten into
 * a region file. Without arguments the process must exit with 1 and print usage to standard error.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class StorageMigrationTest {
    @Test
    void rewritesEveryBucketCompactAndRefusesWrongArguments() throws Exception {
        Path root = Session.freshDir().resolve("ellevan");
        Path global = root.resolve("global/minecraft_overworld");
        RegionTileStore.writeTile(global, new StoredTile(Level.OVERWORLD.identifier(), 0, 0, 1, bytes("old")));
        // A second write of the same chunk makes the region file longer instead of replacing the
        // first record, so there is something for the migration to compact.
        RegionTileStore.writeTile(global, new StoredTile(Level.OVERWORLD.identifier(), 0, 0, 2, bytes("new")));
        Path region = global.resolve("r.0.0.jmregion");
        long appended = Files.size(region);
        RestartTest.writeLegacyTile(root.resolve("teams/red/minecraft_the_nether/1_1.bin"), "minecraft:the_nether", 1, 1, 5, "legacy");

        // run() starts a new JVM on the test's class path, so the migration is exercised through
        // its main method, its output and its exit code.
        Process migration = run(root.toString());
        assertEquals(0, migration.waitFor());
        String out = new String(migration.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Two tiles, one per chunk: the global chunk 0,0 written twice and the team's nether chunk
        // 1,1.
        assertTrue(out.contains("Migrated 2 tiles under " + root.toAbsolutePath()), out);
        assertEquals(appended - 15, Files.size(region));
        assertFalse(Files.exists(root.resolve("teams/red/minecraft_the_nether/1_1.bin")));
        List<StoredTile> team = new ArrayList<>();
        // Chunk 1,1 falls in region r.0.0, so the legacy tile must now be readable from that
        // region file.
        RegionTileStore.loadRegion(root.resolve("teams/red/minecraft_the_nether/r.0.0.jmregion"), Level.NETHER.identifier(), team::add);
        assertEquals("legacy", new String(team.get(0).compressedSnapshot(), StandardCharsets.UTF_8));

        Process usage = run();
        assertEquals(1, usage.waitFor());
        assertTrue(new String(usage.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Usage"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Process run(String... args) throws Exception {
        // Uses the java binary and class path of the running test JVM, so StorageMigration and its
        // dependencies resolve the same way in the child process.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), StorageMigration.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }
}
