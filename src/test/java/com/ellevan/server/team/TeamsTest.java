/*
 * Turns on ftbTeamsOnly in the server config and sets up four players: the local player and Mate
 * in team red, Rival in another team and Loner in none. Each team's tiles must land in their own
 * bucket. A player without a team gets a bucket keyed by their UUID. Tiles must be relayed and
 * drawn only between teammates. Once the team manager reports not loaded, a teammate's upload must
 * no longer be drawn.
 */
package com.ellevan.server.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Session;
import com.ellevan.server.ServerTileCache;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class TeamsTest {
    @Test
    void teamOnlySharingKeepsABucketPerTeamAndRelaysOnlyBetweenTeammates() throws Exception {
        Path dir = Session.freshDir();
        // The config is written before Host.start, so it is already in place when the
        // server-started event fires.
        Files.writeString(Files.createDirectories(dir.resolve("world/serverconfig")).resolve("ellevan-server.json"),
                "{\"ftbTeamsOnly\":true}");
        // A client launch that lists both JourneyMap and FTB Teams as loaded mods, so the team
        // code path can be taken.
        Host.launch(dir, EnvType.CLIENT, Map.of("journeymap", Host.JOURNEYMAP_VERSION, "ftbteams", "2101.1.0"));
        FTBTeamsAPI.api().setManagerLoaded(true);
        DedicatedServer server = Host.start(new DedicatedServer(dir.resolve("world")));
        ServerPlayer local = Host.addPlayer(server, "Player");
        ServerPlayer mate = Host.addPlayer(server, "Mate");
        ServerPlayer rival = Host.addPlayer(server, "Rival");
        ServerPlayer loner = Host.addPlayer(server, "Loner");
        Team red = new Team(UUID.randomUUID());
        FTBTeamsAPI.api().getManager().joinTeam(local.getUUID(), red);
        FTBTeamsAPI.api().getManager().joinTeam(mate.getUUID(), red);
        FTBTeamsAPI.api().getManager().joinTeam(rival.getUUID(), new Team(UUID.randomUUID()));
        Host.connect(local, new ServerData("Team server", "localhost"));

        Host.mapChunk(1, 1, "red");
        Session.upload(mate, 2, 2, "mate", 1000);
        Session.upload(rival, 3, 3, "rival", 1000);
        Session.upload(loner, 4, 4, "loner", 1000);
        Host.tick(server, 4);
        // Red's bucket holds two tiles: the chunk the local JourneyMap mapped at 1,1 and Mate's
        // upload at 2,2.
        assertEquals(2, ServerTileCache.get().bucketTiles("teams/" + red.getTeamId()).size());
        assertNotNull(ServerTileCache.get().bucketTiles("teams/" + loner.getUUID()));
        // Mate gets exactly one tile, the local player's chunk 1,1, and not its own upload.
        assertEquals(1, Session.tilesSentTo(mate, 0).size());
        assertTrue(Session.tilesSentTo(rival, 0).isEmpty() && Session.tilesSentTo(loner, 0).isEmpty());
        assertEquals("mate", Session.drawn(Level.OVERWORLD, 2, 2));
        assertNull(Session.drawn(Level.OVERWORLD, 3, 3));

        FTBTeamsAPI.api().setManagerLoaded(false);
        Session.upload(mate, 5, 5, "unrelayed", 1000);
        Host.tick(server, 4);
        assertNull(Session.drawn(Level.OVERWORLD, 5, 5));
    }
}
