// Stand-in for JourneyMap's JMChunkSnapshot: what JourneyMap keeps of a chunk, a position and its bytes.
package journeymap.common.chunk;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class JMChunkSnapshot {
    private static final int MAX_DATA_BYTES = 2 * 1024 * 1024;

    private final ChunkPos chunkPos;
    private final byte[] data;

    public JMChunkSnapshot(ChunkPos chunkPos, byte[] data) {
        this.chunkPos = chunkPos;
        this.data = data;
    }

    public static JMChunkSnapshot fromLevelChunk(LevelChunk chunk, Level level) {
        return new JMChunkSnapshot(chunk.getPos(), chunk.data().clone());
    }

    public static JMChunkSnapshot decode(FriendlyByteBuf buf, Level level) {
        ChunkPos pos = new ChunkPos(buf.readVarInt(), buf.readVarInt());
        return new JMChunkSnapshot(pos, buf.readByteArray(MAX_DATA_BYTES));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(chunkPos.x());
        buf.writeVarInt(chunkPos.z());
        buf.writeByteArray(data);
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public byte[] data() {
        return data;
    }
}
