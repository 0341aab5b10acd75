// Stand-in for JourneyMap's ChunkMD: a chunk and the dimension it is in.
package journeymap.client.model.chunk;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMD {
    private final LevelChunk chunk;
    private final ResourceKey<Level> dimension;

    public ChunkMD(LevelChunk chunk, ResourceKey<Level> dimension) {
        this.chunk = chunk;
        this.dimension = dimension;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }
}
