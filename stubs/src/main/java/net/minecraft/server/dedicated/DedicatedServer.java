// Stand-in for Minecraft's DedicatedServer.
package net.minecraft.server.dedicated;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * Inherits isPublished false, while Minecraft's DedicatedServer returns true.
 */
public class DedicatedServer extends MinecraftServer {
    public DedicatedServer(Path worldDir) {
        super(worldDir);
    }

    @Override
    public boolean isDedicatedServer() {
        return true;
    }
}
