// Stand-in for Minecraft's Player: a profile, a level and a chunk position.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class Player {
    private final GameProfile profile;
    private Level level;
    private ChunkPos chunkPosition = new ChunkPos(0, 0);

    public Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Level level() {
        return level;
    }

    public ChunkPos chunkPosition() {
        return chunkPosition;
    }

    /**
     * Minecraft's Player derives its chunk position from its coordinates, while this stub sets
     * level and chunk directly.
     */
    public void moveTo(Level level, ChunkPos chunkPosition) {
        this.level = level;
        this.chunkPosition = chunkPosition;
    }
}
