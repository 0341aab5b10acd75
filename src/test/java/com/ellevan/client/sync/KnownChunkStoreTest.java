/*
 * Checks the file names used to save known chunks per server. Characters outside the allowed set
 * become underscores. Long keys are cut short and end with their hash in hex. The key "unknown"
 * writes no file.
 */
package com.ellevan.client.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.Session;
import com.ellevan.server.StoredTile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class KnownChunkStoreTest {
    @Test
    void fileNamesAreSafeAndShortAndUnknownKeysAreNotSaved() throws Exception {
        Path game = Session.freshDir();
        Minecraft.getInstance().gameDirectory = game.toFile();
        var known = Map.of(new StoredTile.ChunkKey(Identifier.parse("overworld"), 1, 2), 5L);
        String longKey = "remote:" + "a".repeat(120);
        // "remote:[::1]:25570" becomes remote____1__25570, with each colon and bracket turned into
        // an underscore.
        KnownChunkStore.save("remote:[::1]:25570", known);
        KnownChunkStore.save(longKey, known);
        KnownChunkStore.save("unknown", known);

        try (Stream<Path> files = Files.list(game.resolve("config/ellevan/known"))) {
            // The long key keeps "remote_" and 53 of its letters, then an underscore and
            // Integer.toHexString of its String.hashCode.
            assertEquals(List.of("remote____1__25570.json",
                    "remote_" + "a".repeat(53) + "_" + Integer.toHexString(longKey.hashCode()) + ".json"), files.map(path -> path.getFileName().toString()).sorted().toList());
        }
    }
}
