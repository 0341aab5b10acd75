// Stand-in for FTB Teams' API: a team manager that is loaded or not, and the players the host or a test
// puts in teams.
package dev.ftb.mods.ftbteams.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Team membership lives in one concurrent map filled only through joinTeam, so a player never
 * added has no team and shares a team with nobody.
 */
public final class FTBTeamsAPI {
    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private final TeamManager manager = new TeamManager();
        private volatile boolean managerLoaded;

        public boolean isManagerLoaded() {
            return managerLoaded;
        }

        public void setManagerLoaded(boolean managerLoaded) {
            this.managerLoaded = managerLoaded;
        }

        public TeamManager getManager() {
            return manager;
        }
    }

    public static final class TeamManager {
        private final Map<UUID, Team> teamsByPlayer = new ConcurrentHashMap<>();

        public Optional<Team> getTeamForPlayer(ServerPlayer player) {
            return Optional.ofNullable(teamsByPlayer.get(player.getUUID()));
        }

        public boolean arePlayersInSameTeam(UUID a, UUID b) {
            Team team = teamsByPlayer.get(a);
            return team != null && team.equals(teamsByPlayer.get(b));
        }

        public void joinTeam(UUID player, Team team) {
            teamsByPlayer.put(player, team);
        }
    }
}
