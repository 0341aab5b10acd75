/*
 * One chunk's map tile: its position, capture time, compressed snapshot and a fingerprint of those
 * bytes that putIfNewer uses to spot unchanged content.
 */
package com.ellevan.server;

import com.ellevan.util.SnapshotCompression;

import net.minecraft.resources.Identifier;

public record StoredTile(
		Identifier dimension,
		int chunkX,
		int chunkZ,
		long timestamp,
		byte[] compressedSnapshot,
		int fingerprint) {

	public StoredTile(Identifier dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
		this(dimension, chunkX, chunkZ, timestamp, compressedSnapshot, SnapshotCompression.fingerprint(compressedSnapshot));
	}

	/**
	 * Omits timestamp and data, so older and newer tiles of one chunk share a map slot.
	 */
	public ChunkKey key() {
		return new ChunkKey(this.dimension, this.chunkX, this.chunkZ);
	}

	public boolean sameContentAs(StoredTile other) {
		return other != null && this.fingerprint == other.fingerprint;
	}

	public record ChunkKey(Identifier dimension, int chunkX, int chunkZ) {
	}
}
