// Stand-in for JourneyMap's MapPlayerTask: after JourneyMap renders a chunk around the player it caches
// the chunk's snapshot. HEAD and RETURN of onChunkRendered reach the mixin injector.
package journeymap.client.task.multi;

import host.Mixins;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.core.RegistryAccess;

public class MapPlayerTask {
    public void onChunkRendered(ChunkMD chunkMD) {
        Mixins.fire(this, "onChunkRendered", "HEAD", chunkMD);
        JMChunkCache.INSTANCE.put(JMChunkSnapshot.fromLevelChunk(chunkMD.getChunk(), null), RegistryAccess.EMPTY);
        Mixins.fire(this, "onChunkRendered", "RETURN", chunkMD);
    }
}
