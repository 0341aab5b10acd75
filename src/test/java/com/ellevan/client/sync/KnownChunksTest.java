/*
 * Checks that the chunks a client knows are saved per server on disconnect and loaded again on
 * rejoin, so they are not resent. The saved list is not used if JourneyMap's world folder for that
 * server has no tiles, or if the server entry now points at a different folder. A helper visits
 * another server before each rejoin and counts the tiles sent back.
 */
package com.ellevan.client.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.Session;
import com.google.gson.JsonParser;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;

class KnownChunksTest {
    private Session session;

    @Test
    void knownChunksAreSavedPerServerAndLoadedUnlessJourneyMapsFolderChangedOrIsEmpty() throws Exception {
        session = Session.start(Session.freshDir());
        Session.upload(session.second, 1, 1, "a", 1000);
        Session.upload(session.second, 2, 2, "b", 1000);
        Host.mapChunk(3, 3, "own");
        // Two tiles received and one mapped locally make three known chunks.
        session.tick(8);
        Host.disconnect();
        Path file = session.gameDir.resolve("config/ellevan/known/remote_localhost.json");
        assertEquals(3, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("chunks").size());

        // Same entry with the folder intact: all three are known, so none are resent.
        assertEquals(0, tilesAfterVisitingAnotherServer(Session.SERVER_DATA));

        Path jmWorld = session.gameDir.resolve("journeymap/data/mp/Test_server");
        try (Stream<Path> files = Files.walk(jmWorld)) {
            // Deleting the .png files leaves JourneyMap's folder empty; the saved list is then
            // ignored and all three are sent again.
            files.filter(path -> path.toString().endsWith(".png")).forEach(path -> path.toFile().delete());
        }
        assertEquals(3, tilesAfterVisitingAnotherServer(Session.SERVER_DATA));

        // The renamed entry points at another folder, given one .png so it is not empty; since the
        // folder changed, all three are sent again.
        Path renamedWorld = Files.createDirectories(session.gameDir.resolve("journeymap/data/mp/Renamed/x"));
        Files.copy(file, renamedWorld.resolve("0,0.png"));
        assertEquals(3, tilesAfterVisitingAnotherServer(new ServerData("Renamed", "localhost")));
    }

    /** Visits another server, comes back as the given entry, and counts the tiles the server sends. */
    private int tilesAfterVisitingAnotherServer(ServerData back) {
        Host.connect(session.local, new ServerData("Other server", "other.example"));
        session.tick(10);
        Host.disconnect();
        // Counts the payloads sent so far, so only this visit's tiles are counted.
        int before = ServerPlayNetworking.sent(session.local).size();
        Host.connect(session.local, back);
        session.tick(10);
        int tiles = Session.tilesSentTo(session.local, before).size();
        Host.disconnect();
        return tiles;
    }
}
