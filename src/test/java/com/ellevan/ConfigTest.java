/*
 * Checks the client config file. Values out of range are clamped both in memory and in the file on
 * disk. A config with enabled set to false stops both uploading and drawing. A truncated JSON file
 * loads without throwing.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void outOfRangeValuesAreClampedAndWrittenBackAndDisabledSharesNothing() throws Exception {
        Path dir = Session.freshDir();
        Path file = Files.createDirectories(dir.resolve("config")).resolve("ellevan.json");
        // 100 is above the per-tick apply limit and 1 is below the pending limit; the assertions
        // expect them written back as 16 and 256.
        Files.writeString(file, "{\"enabled\":true,\"maxAppliesPerTick\":100,\"maxPendingApplies\":1}");
        Session session = Session.start(dir);
        var written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(16, written.get("maxAppliesPerTick").getAsInt());
        assertEquals(256, written.get("maxPendingApplies").getAsInt());
        assertEquals(16, Config.maxAppliesPerTick());

        Files.writeString(file, "{\"enabled\":false}");
        // Reloads after the rewrite; with sharing off, the locally mapped chunk must not be
        // uploaded and the second player's tile must not be drawn, even after 10 ticks.
        Config.load();
        Host.mapChunk(1, 1, "local");
        Session.upload(session.second, 2, 2, "remote", 1000);
        session.tick(10);
        assertTrue(Session.uploadsFrom(session.local).isEmpty());
        assertNull(Session.drawn(Level.OVERWORLD, 2, 2));

        // A half-written file, cut off after the key.
        Files.writeString(file, "{\"enabled\":");
        assertDoesNotThrow(Config::load);
    }
}
