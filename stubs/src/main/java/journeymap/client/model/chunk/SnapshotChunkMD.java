// Stand-in for JourneyMap's SnapshotChunkMD: a chunk rebuilt from a snapshot, for rendering.
package journeymap.client.model.chunk;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class SnapshotChunkMD extends ChunkMD {
    public SnapshotChunkMD(Level level, JMChunkSnapshot snapshot, boolean fromCache) {
        super(new LevelChunk(snapshot.getChunkPos(), snapshot.data()), level.dimension());
    }
}
