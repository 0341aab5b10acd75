/*
 * Stores map tiles on disk in region files, each covering 32 by 32 chunks of one dimension
 * directory. A file holds magic, version and a 1024-slot index of (offset, length) int pairs, then
 * records of timestamp, payload length and payload. writeTile appends a record and repoints its
 * slot, leaving any older record as dead bytes; writeRegionCompact rewrites a whole region through
 * a temporary file; loadRegion reads records back through the index. Writers of the same path
 * serialize on a lock object keyed by the path string.
 */
package com.ellevan.server;

import com.ellevan.util.SnapshotCompression;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * Region-based on-disk tile store (one file per 32x32 chunk area).
 * Replaces legacy per-tile .bin files.
 */
public final class RegionTileStore {
    /**
     * Written by both header writers and checked first by loadRegion, which skips files whose
     * first int differs.
     */
    private static final int MAGIC = 0x4A4D5352; // JMSR
    /**
     * loadRegion skips any file carrying a different version.
     */
    private static final int VERSION = 3;
    private static final int REGION_SIZE = 32;
    private static final int SLOT_COUNT = REGION_SIZE * REGION_SIZE;
    /**
     * 8 bytes of magic and version plus 8 bytes per slot gives 8 + 1024 * 8 = 8200. Records start
     * there, so offset 0 never names a real record and marks an empty slot.
     */
    private static final int HEADER_SIZE = 8 + SLOT_COUNT * 8;
    private static final int DATA_START = HEADER_SIZE;
    /**
     * One entry is added for each region path ever written and entries are never removed.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private RegionTileStore() {}

    /**
     * floorDiv rounds negatives down: chunk -1 is region -1, chunk 31 region 0, chunk 32 region 1.
     */
    public static int regionX(int chunkX) {
        return Math.floorDiv(chunkX, REGION_SIZE);
    }

    public static int regionZ(int chunkZ) {
        return Math.floorDiv(chunkZ, REGION_SIZE);
    }

    /**
     * floorMod keeps local coordinates in 0..31 for negative chunks too; chunk (-1, 33) is local
     * (31, 1), giving slot 31 + 1 * 32 = 63.
     */
    public static int slotIndex(int chunkX, int chunkZ) {
        int lx = Math.floorMod(chunkX, REGION_SIZE);
        int lz = Math.floorMod(chunkZ, REGION_SIZE);
        return lx + lz * REGION_SIZE;
    }

    public static Path regionPath(Path dimDir, int regionX, int regionZ) {
        return dimDir.resolve("r." + regionX + "." + regionZ + ".jmregion");
    }

    /**
     * Both ':' and '/' become '_', so minecraft:the_nether gives minecraft_the_nether.
     */
    public static String dimensionDirName(Identifier dimension) {
        return dimension.toString().replace(':', '_').replace('/', '_');
    }

    /**
     * Text before the first underscore becomes the namespace and the rest the path, so
     * minecraft_the_nether maps back to minecraft:the_nether; a name without an underscore is
     * parsed whole.
     */
    public static Identifier dimensionFromDirName(String name) {
        int sep = name.indexOf('_');
        if (sep < 0) {
            return Identifier.parse(name);
        }
        return Identifier.fromNamespaceAndPath(name.substring(0, sep), name.substring(sep + 1));
    }

    public static void writeTile(Path dimDir, StoredTile tile) throws IOException {
        int rx = regionX(tile.chunkX());
        int rz = regionZ(tile.chunkZ());
        Path path = regionPath(dimDir, rx, rz);
        int slot = slotIndex(tile.chunkX(), tile.chunkZ());
        byte[] payload = tile.compressedSnapshot();

        Object lock = LOCKS.computeIfAbsent(path.toString(), k -> new Object());
        synchronized (lock) {
            Files.createDirectories(dimDir);

            // The new record lands at the current end of file, or at DATA_START for a new file,
            // which equals the header length written just below.
            int[] index = Files.isRegularFile(path) ? readIndex(path) : newIndex();
            int offset = Files.isRegularFile(path) ? (int) Files.size(path) : DATA_START;

            // A new file gets a header with an all-zero index before the append, so the record
            // starts exactly at DATA_START.
            if (!Files.isRegularFile(path)) {
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path))) {
                    writeHeader(out, index);
                }
            }

            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path, StandardOpenOption.APPEND))) {
                out.writeLong(tile.timestamp());
                out.writeInt(payload.length);
                out.write(payload);
            }

            index[slot * 2] = offset;
            // 12 covers the 8-byte timestamp and the 4-byte length that precede the payload.
            index[slot * 2 + 1] = 12 + payload.length;
            // The header is rewritten in place after the data is appended; a record replaced this
            // way stays in the file until the region is compacted.
            writeIndex(path, index);
        }
    }

    /** Rewrite a region from scratch as a fresh file with a compact layout. */
    public static void writeRegionCompact(Path dimDir, int rx, int rz, List<StoredTile> tiles) throws IOException {
        // Builds the region in a sibling .tmp file and moves it over the real one, so readers see
        // either the old file or the complete new one.
        Path path = regionPath(dimDir, rx, rz);
        Path temp = path.resolveSibling(path.getFileName().toString() + ".tmp");
        Object lock = LOCKS.computeIfAbsent(path.toString(), k -> new Object());
        synchronized (lock) {
            // An empty tile list deletes the region file instead of writing an empty one.
            if (tiles.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            Files.createDirectories(dimDir);
            int[] index = newIndex();
            // A zero index is written as a placeholder; the real index is patched into the temp
            // file after the stream closes.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                for (int i = 0; i < SLOT_COUNT * 2; i++) {
                    out.writeInt(0);
                }
                int offset = DATA_START;
                // When two tiles share a slot, the later one in the list owns the index entry and
                // the earlier record remains as unused bytes.
                for (StoredTile tile : tiles) {
                    int slot = slotIndex(tile.chunkX(), tile.chunkZ());
                    byte[] payload = tile.compressedSnapshot();
                    out.writeLong(tile.timestamp());
                    out.writeInt(payload.length);
                    out.write(payload);
                    index[slot * 2] = offset;
                    index[slot * 2 + 1] = 12 + payload.length;
                    offset += 12 + payload.length;
                }
            }
            writeIndex(temp, index);
            // An atomic replace is tried first; if it throws an IOException, such as when atomic
            // moves are unsupported, a plain replacing move follows.
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void loadRegion(Path regionPath, Identifier dimension, Consumer<StoredTile> sink) throws IOException {
        if (!Files.isRegularFile(regionPath)) {
            return;
        }
        String name = regionPath.getFileName().toString();
        if (!name.endsWith(".jmregion") || !name.startsWith("r.")) {
            return;
        }
        // For r.-3.7.jmregion the coordinates are "-3.7", split into -3 and 7; non-numeric parts
        // make parseInt throw.
        String coords = name.substring(2, name.length() - ".jmregion".length());
        String[] parts = coords.split("\\.");
        if (parts.length != 2) {
            return;
        }
        int rx = Integer.parseInt(parts[0]);
        int rz = Integer.parseInt(parts[1]);

        // The whole file is read into memory and records are sliced from that array.
        byte[] fileBytes = Files.readAllBytes(regionPath);
        if (fileBytes.length < DATA_START) {
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN);
        if (header.getInt(0) != MAGIC || header.getInt(4) != VERSION) {
            return;
        }

        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            int offset = header.getInt(8 + slot * 8);
            int length = header.getInt(8 + slot * 8 + 4);
            // A slot is skipped when it is empty, has a non-positive length, or points past the
            // end of the file.
            if (offset == 0 || length <= 0 || offset + length > fileBytes.length) {
                continue;
            }
            // Inverse of slotIndex: slot 63 is local (31, 1), which in region (-1, 1) is chunk
            // (-1, 33).
            int localX = slot % REGION_SIZE;
            int localZ = slot / REGION_SIZE;
            int chunkX = rx * REGION_SIZE + localX;
            int chunkZ = rz * REGION_SIZE + localZ;
            ByteBuffer record = ByteBuffer.wrap(fileBytes, offset, length).order(ByteOrder.BIG_ENDIAN);
            long timestamp = record.getLong();
            int dataLen = record.getInt();
            // The stored payload length must fit both the compression cap and the bytes left in
            // the record.
            if (dataLen < 0 || dataLen > SnapshotCompression.MAX_COMPRESSED_BYTES || record.remaining() < dataLen) {
                continue;
            }
            byte[] data = new byte[dataLen];
            record.get(data);
            sink.accept(new StoredTile(dimension, chunkX, chunkZ, timestamp, data));
        }
    }

    /**
     * Walk depth 1 checks only direct children of the dimension directory, and each failed delete
     * is ignored so the rest still go.
     */
    public static void deleteLegacyBins(Path dimDir) throws IOException {
        if (!Files.isDirectory(dimDir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dimDir, 1)) {
            paths.filter(p -> p.getFileName().toString().endsWith(".bin"))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        }
    }

    /**
     * Adds to any lists already in the map, so several calls can accumulate into one grouping.
     */
    public static void groupByRegion(List<StoredTile> tiles, Map<Long, List<StoredTile>> out) {
        for (StoredTile tile : tiles) {
            long key = regionKey(regionX(tile.chunkX()), regionZ(tile.chunkZ()));
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(tile);
        }
    }

    public static Map<Long, List<StoredTile>> groupByRegion(List<StoredTile> tiles) {
        Map<Long, List<StoredTile>> grouped = new HashMap<>();
        groupByRegion(tiles, grouped);
        return grouped;
    }

    /**
     * rx goes in the high 32 bits and rz in the low; the mask stops a negative rz sign-extending
     * over rx. rx=1, rz=-1 gives 0x00000001FFFFFFFF, which keyRegionX and keyRegionZ turn back
     * into 1 and -1.
     */
    public static long regionKey(int rx, int rz) {
        return ((long) rx << 32) | (rz & 0xFFFF_FFFFL);
    }

    public static int keyRegionX(long key) {
        return (int) (key >> 32);
    }

    public static int keyRegionZ(long key) {
        return (int) key;
    }

    private static int[] newIndex() {
        return new int[SLOT_COUNT * 2];
    }

    /**
     * A header shorter than HEADER_SIZE yields an all-zero index, so the next write treats every
     * slot as empty.
     */
    private static int[] readIndex(Path path) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            int read = channel.read(ByteBuffer.wrap(header));
            if (read < HEADER_SIZE) {
                return newIndex();
            }
        }
        int[] index = new int[SLOT_COUNT * 2];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        buf.position(8);
        for (int i = 0; i < index.length; i++) {
            index[i] = buf.getInt();
        }
        return index;
    }

    private static void writeHeader(DataOutputStream out, int[] index) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        for (int value : index) {
            out.writeInt(value);
        }
    }

    private static void writeIndex(Path path, int[] index) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(MAGIC);
        buf.putInt(VERSION);
        for (int value : index) {
            buf.putInt(value);
        }
        // WRITE without TRUNCATE overwrites only the first HEADER_SIZE bytes and leaves the
        // records after them intact.
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.WRITE)) {
            channel.write(ByteBuffer.wrap(header));
        }
    }
}
