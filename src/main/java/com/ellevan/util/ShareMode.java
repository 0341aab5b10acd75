package com.ellevan.util;

import net.minecraft.server.MinecraftServer;

public final class ShareMode {

    private ShareMode() {}

    /** Dedicated servers and LAN hosts share; single-player stays local. */
    public static boolean isServerActive(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        // Dedicated servers always share; an integrated server shares only once opened to LAN.
        if (server.isDedicatedServer()) {
            return true;
        }
        return server.isPublished();
    }
}
