package com.ellevan.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public final class ClientShareMode {
    private ClientShareMode() {
    }

    /** Active when connected to a remote server or to a LAN-published singleplayer world. */
    public static boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        // No play connection means not in a world.
        if (mc.getConnection() == null) {
            return false;
        }
        if (!mc.hasSingleplayerServer()) {
            return true; // multiplayer / realm
        }
        IntegratedServer integrated = mc.getSingleplayerServer();
        // A plain singleplayer world only shares once it is opened to LAN.
        return integrated != null && integrated.isPublished();
    }
}
