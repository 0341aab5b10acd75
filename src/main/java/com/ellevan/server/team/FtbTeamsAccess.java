package com.ellevan.server.team;

import com.ellevan.ElleVan;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional FTB Teams integration. The FTB API is only referenced by {@code FtbTeamsBridge},
 * which is loaded solely when the {@code ftbteams} mod is present (see {@link #isPresent()}).
 */
public final class FtbTeamsAccess {

    /** Indirection over FTB Teams so the no-FTB path never links against its classes. */
    interface Bridge {
        boolean isAvailable();
        String bucketFor(ServerPlayer player);
        boolean sameTeam(ServerPlayer a, ServerPlayer b);

        /**
         * Fallback used when FTB Teams is absent or its bridge fails: everyone lands in the global
         * bucket and any two players count as teammates.
         */
        Bridge UNAVAILABLE = new Bridge() {
            @Override public boolean isAvailable() { return false; }
            @Override public String bucketFor(ServerPlayer player) { return TeamShare.GLOBAL_BUCKET; }
            @Override public boolean sameTeam(ServerPlayer a, ServerPlayer b) { return true; }
        };
    }

    /**
     * Resolved once at class init; every later call uses the same bridge, so a failed load stays
     * failed until restart.
     */
    private static final Bridge BRIDGE = loadBridge();

    private FtbTeamsAccess() {}

    /** Triggers bridge resolution and logs when the bridge is active. */
    public static void warmUp() {
        if (isPresent()) {
            ElleVan.LOGGER.info("FTB Teams map-share bridge active");
        }
    }

    /** True when the ftbteams mod is installed and its share bridge loaded. */
    public static boolean isPresent() {
        // Identity check against the shared fallback instance; any successfully constructed
        // bridge, even one reporting unavailable, counts as present.
        return BRIDGE != Bridge.UNAVAILABLE;
    }

    /** True when FTB Teams is installed and its integration initialized successfully. */
    public static boolean isAvailable() {
        // A bridge can be loaded yet report unavailable, so callers that care about working teams
        // must use this rather than isPresent.
        return isPresent() && BRIDGE.isAvailable();
    }

    public static String bucketFor(ServerPlayer player) {
        return BRIDGE.bucketFor(player);
    }

    public static boolean sameTeam(ServerPlayer a, ServerPlayer b) {
        return BRIDGE.sameTeam(a, b);
    }

    private static Bridge loadBridge() {
        // The mod-loaded check must come before Class.forName, otherwise loading the bridge would
        // try to link FTB classes that are not on the classpath.
        if (!FabricLoader.getInstance().isModLoaded("ftbteams")) {
            return Bridge.UNAVAILABLE;
        }
        try {
            // Reflection keeps FtbTeamsBridge out of this class's constant pool so it is loaded
            // only here.
            Class<?> clazz = Class.forName("com.ellevan.server.team.FtbTeamsBridge");
            return (Bridge) clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            ElleVan.LOGGER.warn("FTB Teams is installed but the share bridge failed to load; using global sharing", t);
            return Bridge.UNAVAILABLE;
        }
    }
}
