// Stand-in for JourneyMap's JMChunkCache: the snapshots of the chunks JourneyMap holds in memory.
// put reaches the mixin injector at RETURN.
package journeymap.common.chunk;

import host.Mixins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;

public class JMChunkCache {
    public static final JMChunkCache INSTANCE = new JMChunkCache();

    private final Map<ChunkPos, JMChunkSnapshot> snapshots = new ConcurrentHashMap<>();

    public void put(JMChunkSnapshot snapshot, RegistryAccess registryAccess) {
        snapshots.put(snapshot.getChunkPos(), snapshot);
        Mixins.fire(this, "put", "RETURN", snapshot, registryAccess);
    }

    public JMChunkSnapshot getMemOnly(ChunkPos pos) {
        return snapshots.get(pos);
    }

    /** Forgets every chunk, as JourneyMap does on leaving a dimension. */
    public void clear() {
        snapshots.clear();
    }
}
