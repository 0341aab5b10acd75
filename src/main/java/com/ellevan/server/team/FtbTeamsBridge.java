package com.ellevan.server.team;

import com.ellevan.ElleVan;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Bridge over the FTB Teams manager API. Every lookup checks that the manager
 * is loaded and treats any failure as "no team".
 */
public final class FtbTeamsBridge implements FtbTeamsAccess.Bridge {

    @Override
    public boolean isAvailable() {
        try {
            return FTBTeamsAPI.api().isManagerLoaded();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String bucketFor(ServerPlayer player) {
        // With no team, or FTB Teams unloaded or failing, the bucket falls back to the player's
        // own UUID under the same "teams/" prefix, so a solo player still gets a private bucket.
        return teamIdOf(player)
                .map(id -> "teams/" + id)
                .orElseGet(() -> "teams/" + player.getUUID());
    }

    @Override
    public boolean sameTeam(ServerPlayer a, ServerPlayer b) {
        try {
            // An unloaded manager answers "not same team" so no data is shared before teams exist.
            if (!FTBTeamsAPI.api().isManagerLoaded()) {
                return false;
            }
            return FTBTeamsAPI.api().getManager().arePlayersInSameTeam(a.getUUID(), b.getUUID());
        } catch (Throwable t) {
            ElleVan.LOGGER.debug("FTB Teams same-team check failed", t);
            return false;
        }
    }

    /**
     * Returns the team id for {@code player}, or empty if the FTB manager is
     * not yet loaded, the player is on no team, or the lookup fails.
     */
    private static Optional<UUID> teamIdOf(ServerPlayer player) {
        try {
            if (!FTBTeamsAPI.api().isManagerLoaded()) {
                return Optional.empty();
            }
            // Players on no team yield an empty Optional and take the fallback bucket.
            return FTBTeamsAPI.api().getManager().getTeamForPlayer(player).map(Team::getTeamId);
        } catch (Throwable t) {
            ElleVan.LOGGER.debug("FTB Teams team lookup failed for {}", player.getUUID(), t);
            return Optional.empty();
        }
    }
}
