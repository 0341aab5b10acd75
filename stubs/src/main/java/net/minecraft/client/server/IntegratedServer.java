// Stand-in for Minecraft's IntegratedServer: a singleplayer world's server, which may be opened to LAN.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private volatile boolean published;

    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }

    /** Opens the world to LAN. */
    public void publishServer() {
        // Only sets a flag here; Minecraft's also opens a LAN port.
        published = true;
    }

    @Override
    public boolean isPublished() {
        return published;
    }
}
