// Stand-in for Minecraft's server: a world folder, its levels and its player list.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public abstract class MinecraftServer extends BlockableEventLoop {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, Level> levels = new ConcurrentHashMap<>();

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Level getLevel(ResourceKey<Level> dimension) {
        // Minecraft returns null for a dimension the server has not loaded, while this stub
        // creates a Level for any key.
        return levels.computeIfAbsent(dimension, key -> new Level(key, this));
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }
}
