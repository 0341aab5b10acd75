package com.ellevan.client.sync;

import journeymap.client.JourneymapClient;
import journeymap.client.io.FileHandler;

import net.minecraft.client.Minecraft;

/** Whether JourneyMap can take and give map data for the current world. */
public final class JourneyMapReady {
    private JourneyMapReady() {}

    /** True once JourneyMap's client is mapping the current world and its world folder is known. */
    public static boolean isReady() {
        // Both must hold. A null world folder leaves no place to read or write this world's map
        // data.
        return JourneymapClient.getInstance().isMapping()
                && FileHandler.getJMWorldDir(Minecraft.getInstance()) != null;
    }
}
