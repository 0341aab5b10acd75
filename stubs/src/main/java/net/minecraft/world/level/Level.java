// Stand-in for Minecraft's Level: one dimension of a world, on the server or on the client.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(Identifier.parse("the_nether"));

    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;

    public Level(ResourceKey<Level> dimension, MinecraftServer server) {
        this.dimension = dimension;
        this.server = server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server this level runs on; null on the client. */
    public MinecraftServer getServer() {
        return server;
    }

    public RegistryAccess registryAccess() {
        // Always empty here; Minecraft gives the level's registries.
        return RegistryAccess.EMPTY;
    }
}
