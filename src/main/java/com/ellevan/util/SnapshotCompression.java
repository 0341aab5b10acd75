/*
 * Deflate-compresses and inflates snapshot payloads, reusing one Deflater, Inflater and 4096-byte
 * scratch buffer per thread. Inflation caps output at MAX_RAW_BYTES and reports malformed or
 * oversized input as null instead of throwing. fingerprint reduces a byte array to an int built
 * from its length, first and last bytes, and Arrays.hashCode.
 */
package com.ellevan.util;

import com.ellevan.ElleVan;

import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class SnapshotCompression {

    public static final int MAX_COMPRESSED_BYTES = 512 * 1024;
    public static final int MAX_RAW_BYTES = 2 * 1024 * 1024;

    /**
     * Deflater and Inflater hold per-stream state, so each thread gets its own. The scratch buffer
     * can be shared by both methods because they run one at a time on a thread.
     */
    private static final ThreadLocal<Deflater> DEFLATER =
        ThreadLocal.withInitial(() -> new Deflater(Deflater.BEST_SPEED));
    private static final ThreadLocal<Inflater> INFLATER = ThreadLocal.withInitial(Inflater::new);
    private static final ThreadLocal<byte[]> IO_BUFFER = ThreadLocal.withInitial(() -> new byte[4096]);

    private SnapshotCompression() {}

    public static byte[] compress(byte[] raw) {
        Deflater deflater = DEFLATER.get();
        // Reset discards the previous call's stream so the reused deflater starts fresh.
        deflater.reset();
        deflater.setInput(raw);
        deflater.finish();

        byte[] buffer = IO_BUFFER.get();

        // Starting at input length plus 64 leaves room for incompressible data and stream
        // overhead, so growth is rare; 1000 raw bytes start with 1064.
        byte[] out = new byte[Math.max(64, raw.length + 64)];
        int offset = 0;
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            // Stops if the deflater yields nothing more, so the loop cannot spin.
            if (count <= 0) {
                break;
            }
            if (offset + count > out.length) {
                byte[] grown = new byte[Math.max(out.length * 2, offset + count)];
                System.arraycopy(out, 0, grown, 0, offset);
                out = grown;
            }
            System.arraycopy(buffer, 0, out, offset, count);
            offset += count;
        }

        // Returns the working array itself only when it is exactly full; otherwise it returns a
        // trimmed copy.
        if (offset == out.length) {
            return out;
        }
        byte[] exact = new byte[offset];
        System.arraycopy(out, 0, exact, 0, offset);
        return exact;
    }

    public static byte[] decompress(byte[] compressed) {
        Inflater inflater = INFLATER.get();
        try {
            inflater.reset();
            inflater.setInput(compressed);
            byte[] buffer = IO_BUFFER.get();
            // The first guess is four times the compressed size, at least 256 and at most
            // MAX_RAW_BYTES; 50 bytes give 256 and 10000 give 40000.
            byte[] out = new byte[Math.min(MAX_RAW_BYTES, Math.max(256, compressed.length * 4))];
            int offset = 0;
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0) {
                    // No preset dictionary is known, so a payload asking for one fails as null.
                    if (inflater.needsDictionary()) {
                        return null;
                    }
                    // The input ran out before the stream ended, so whatever was inflated so far
                    // is returned.
                    if (inflater.needsInput()) {
                        break;
                    }
                    continue;
                }
                // Oversized output is rejected whole, not truncated: at offset 2095000 a 4096-byte
                // chunk reaches 2099096, which exceeds 2097152, so the result is null.
                if (offset + count > MAX_RAW_BYTES) {
                    return null;
                }
                if (offset + count > out.length) {
                    // Capping at MAX_RAW_BYTES cannot undersize the array, because the check above
                    // keeps offset plus count within that limit.
                    int next = Math.min(MAX_RAW_BYTES, Math.max(out.length * 2, offset + count));
                    byte[] grown = new byte[next];
                    System.arraycopy(out, 0, grown, 0, offset);
                    out = grown;
                }
                System.arraycopy(buffer, 0, out, offset, count);
                offset += count;
            }
            if (offset == out.length) {
                return out;
            }
            byte[] exact = new byte[offset];
            System.arraycopy(out, 0, exact, 0, offset);
            return exact;
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to decompress snapshot payload", e);
            return null;
        }
    }

    public static int fingerprint(byte[] data) {
        // Null and empty input both map to 0, so they share a fingerprint.
        if (data == null || data.length == 0) {
            return 0;
        }
        int h = data.length;
        h = 31 * h + data[0];
        h = 31 * h + data[data.length - 1];
        h = 31 * h + Arrays.hashCode(data);
        return h;
    }
}
