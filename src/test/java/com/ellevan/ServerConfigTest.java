/*
 * Checks the per-world server config under serverconfig. An oversized join-sync rate is clamped to
 * 64 in the file, and that rate paces the catch-up sent to a rejoining client. A second world gets
 * its own file holding 8, not the first world's value. A truncated file does not stop a server
 * from starting.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.dedicated.DedicatedServer;

import org.junit.jupiter.api.Test;

class ServerConfigTest {
    @Test
    void worldConfigIsClampedPacesTheCatchUpAndStaysWithItsWorld() throws Exception {
        Path dir = Session.freshDir();
        Path file = Files.createDirectories(dir.resolve("world/serverconfig")).resolve("ellevan-server.json");
        Files.writeString(file, "{\"ftbTeamsOnly\":false,\"joinSyncTilesPerTick\":200}");
        Session session = Session.start(dir);
        assertEquals(64, JsonParser.parseString(Files.readString(file))
                .getAsJsonObject().get("joinSyncTilesPerTick").getAsInt());

        // The client disconnects first, so the 100 tiles from the second player reach it through
        // the catch-up on rejoin rather than as live relays.
        Host.disconnect();
        for (int i = 0; i < 100; i++) {
            Session.upload(session.second, i % 10, i / 10, "tile " + i, 1000);
        }
        session.tick(1);
        Host.connect(session.local, Session.SERVER_DATA);
        List<Integer> perTick = new ArrayList<>();
        // Counts the tiles that are new on each tick and skips ticks that add none; 100 tiles at
        // 64 per tick should arrive as 64 and then 36.
        for (int tick = 0, seen = 0; tick < 10; tick++) {
            session.tick(1);
            int now = Session.tilesSentTo(session.local, 0).size();
            if (now > seen) {
                perTick.add(now - seen);
            }
            seen = now;
        }
        assertEquals(List.of(64, 36), perTick);

        Host.stop(session.server);
        DedicatedServer other = Host.start(new DedicatedServer(dir.resolve("other")));
        // The other world writes its own file with 8, so the 64 set for the first world does not
        // carry over.
        assertEquals(8, JsonParser.parseString(Files.readString(dir.resolve("other/serverconfig/ellevan-server.json")))
                .getAsJsonObject().get("joinSyncTilesPerTick").getAsInt());
        Host.stop(other);
        Files.writeString(Files.createDirectories(dir.resolve("broken/serverconfig")).resolve("ellevan-server.json"), "{\"ftbTeamsOnly\":");
        assertDoesNotThrow(() -> Host.start(new DedicatedServer(dir.resolve("broken"))));
    }
}
