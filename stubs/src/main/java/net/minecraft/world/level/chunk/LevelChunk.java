// Stand-in for Minecraft's LevelChunk: a chunk position and the chunk's content as bytes.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    private final byte[] data;

    public LevelChunk(ChunkPos pos, byte[] data) {
        this.pos = pos;
        this.data = data;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public byte[] data() {
        return data;
    }
}
