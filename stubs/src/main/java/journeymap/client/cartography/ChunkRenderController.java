// Stand-in for JourneyMap's ChunkRenderController: keeps what it drew per chunk and marks the chunk's
// region image dirty.
package journeymap.client.cartography;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.client.model.region.RegionImageCache;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkRenderController {
    private final Map<Drawn, byte[]> drawn = new ConcurrentHashMap<>();

    public boolean renderChunk(RegionCoord regionCoord, MapType mapType, ChunkMD chunkMD) {
        LevelChunk chunk = chunkMD.getChunk();
        if (chunk == null || chunk.data().length == 0) {
            return false;
        }
        // Only the chunk's bytes are kept and nothing is painted, unlike JourneyMap, which draws
        // the chunk into its region image.
        drawn.put(new Drawn(mapType.dimension(), chunk.getPos()), chunk.data());
        RegionImageCache.INSTANCE.markDirty(regionCoord);
        return true;
    }

    /** The content last drawn for each chunk. */
    public Map<Drawn, byte[]> drawn() {
        return Collections.unmodifiableMap(drawn);
    }

    public record Drawn(ResourceKey<Level> dimension, ChunkPos pos) {
    }
}
