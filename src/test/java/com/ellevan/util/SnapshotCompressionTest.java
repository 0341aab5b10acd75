package com.ellevan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Random;

import org.junit.jupiter.api.Test;

class SnapshotCompressionTest {
    @Test
    void roundTripsUpTo2MiBAndRefusesMore() {
        byte[] raw = new byte[SnapshotCompression.MAX_RAW_BYTES];
        new Random(1).nextBytes(raw);
        assertArrayEquals(raw, SnapshotCompression.decompress(SnapshotCompression.compress(raw)));
        assertNull(SnapshotCompression.decompress(SnapshotCompression.compress(new byte[SnapshotCompression.MAX_RAW_BYTES + 1])));
    }
}
