/*
 * Round-trips random data of exactly MAX_RAW_BYTES through compress and decompress. Decompress
 * must return null when the data is one byte over that limit, and must return null within five
 * seconds for a deflate stream that needs a preset dictionary.
 */
package com.ellevan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class SnapshotCompressionTest {
    @Test
    void roundTripsUpTo2MiBAndRefusesMore() {
        byte[] raw = new byte[SnapshotCompression.MAX_RAW_BYTES];
        // A fixed seed makes the run repeatable, and random bytes barely compress, so the
        // compressed stream stays close to its largest size.
        new Random(1).nextBytes(raw);
        assertArrayEquals(raw, SnapshotCompression.decompress(SnapshotCompression.compress(raw)));
        assertNull(SnapshotCompression.decompress(SnapshotCompression.compress(new byte[SnapshotCompression.MAX_RAW_BYTES + 1])));
    }

    @Test
    void aPayloadAskingForAPresetDictionaryFailsInsteadOfHanging() {
        Deflater deflater = new Deflater();
        // With a dictionary set, the stream declares a preset dictionary, and an Inflater stops
        // making progress until one is supplied.
        deflater.setDictionary(new byte[] {1, 2, 3});
        deflater.setInput(new byte[100]);
        deflater.finish();
        byte[] out = new byte[200];
        byte[] payload = Arrays.copyOf(out, deflater.deflate(out));
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SnapshotCompression.decompress(payload)));
    }
}
