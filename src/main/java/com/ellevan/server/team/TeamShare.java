/*
 * Picks the storage bucket for a player's shared data and decides whether data may pass between
 * two players. It reads the ftbTeamsOnly setting and the FTB Teams state from FtbTeamsAccess.
 */
package com.ellevan.server.team;

import com.ellevan.ServerConfig;

import net.minecraft.server.level.ServerPlayer;

public final class TeamShare {

    public static final String GLOBAL_BUCKET = "global";

    private TeamShare() {}

    public static String bucketFor(ServerPlayer player) {
        if (!ServerConfig.ftbTeamsOnly || !FtbTeamsAccess.isPresent()) {
            return GLOBAL_BUCKET;
        }
        // FTB Teams is present but did not initialize, so each player is isolated under their own
        // UUID instead of falling back to global sharing.
        if (!FtbTeamsAccess.isAvailable()) {
            return "teams/" + player.getUUID();
        }
        return FtbTeamsAccess.bucketFor(player);
    }

    public static boolean canRelay(ServerPlayer sender, ServerPlayer target) {
        if (!ServerConfig.ftbTeamsOnly || !FtbTeamsAccess.isPresent()) {
            return true;
        }
        if (!FtbTeamsAccess.isAvailable()) {
            return false;
        }
        return FtbTeamsAccess.sameTeam(sender, target);
    }
}
