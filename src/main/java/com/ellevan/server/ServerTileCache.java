/*
 * Holds the server's shared map tiles in memory, grouped into named buckets ("global" or
 * "teams/<name>") and keyed by dimension and chunk, and mirrors them to disk. loadFromRoot first
 * moves stray top-level folders into global/, then fills the buckets from region files and legacy
 * .bin files and sets the storage root. Once a root is set, each tile accepted by putIfNewer is
 * queued for TilePersistQueue to write. saveToRoot rewrites each bucket as compacted region files
 * and prunes region files no tile maps to. clear drops the root, which stops further disk writes.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;
import com.ellevan.util.SnapshotCompression;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ServerTileCache {

	private static final ServerTileCache INSTANCE = new ServerTileCache();
	/**
	 * Only legacy .bin tiles whose leading int equals this are read; any other file is skipped.
	 */
	private static final int LEGACY_FILE_VERSION = 2;

	/**
	 * Bucket id to that bucket's tiles. Both levels are concurrent maps, so puts on one thread
	 * don't break snapshot or save iteration on another.
	 */
	private final Map<String, ConcurrentHashMap<StoredTile.ChunkKey, StoredTile>> buckets = new ConcurrentHashMap<>();
	/**
	 * Set by loadFromRoot and nulled by clear; while null, tiles stay in memory only and dimDirFor
	 * returns null.
	 */
	private Path storageRoot;

	private ServerTileCache() {
	}

	public static ServerTileCache get() {
		return INSTANCE;
	}

	/**
	 * Counts tiles across all buckets, so a chunk held in two buckets counts twice.
	 */
	public int size() {
		int total = 0;
		for (Map<?, ?> bucket : this.buckets.values()) {
			total += bucket.size();
		}
		return total;
	}

	public void clear() {
		this.buckets.clear();
		this.storageRoot = null;
	}

	/**
	 * Returns the live map, not a copy, or null if the bucket was never created; puts made
	 * directly on it bypass the persist queue.
	 */
	public ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> bucketTiles(String bucketId) {
		return this.buckets.get(bucketId);
	}

	/**
	 * Resolves <root>/<bucket>/<dimension folder>; the null result before loadFromRoot or after
	 * clear makes TilePersistQueue drop the job.
	 */
	public Path dimDirFor(String bucketId, Identifier dimension) {
		if (this.storageRoot == null) {
			return null;
		}
		return bucketDir(this.storageRoot, bucketId).resolve(RegionTileStore.dimensionDirName(dimension));
	}

	/**
	 * Accepts a tile only if its timestamp is strictly newer and its fingerprint differs. E.g.
	 * stored ts 100: incoming ts 100 gives false, ts 120 with the same fingerprint gives false, ts
	 * 120 with a new fingerprint is stored and, when a root is set, queued for disk.
	 */
	public boolean putIfNewer(String bucketId, StoredTile tile) {
		ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> tiles = this.buckets.computeIfAbsent(
				bucketId,
				ignored -> new ConcurrentHashMap<>());
		StoredTile.ChunkKey key = tile.key();
		StoredTile previous = tiles.get(key);
		if (previous != null && previous.timestamp() >= tile.timestamp()) {
			return false;
		}
		if (previous != null && previous.sameContentAs(tile)) {
			return false;
		}

		tiles.put(key, tile);
		if (this.storageRoot != null) {
			TilePersistQueue.enqueue(bucketId, tile);
		}
		return true;
	}

	/**
	 * Copies the values so callers can iterate while the bucket keeps changing; unknown or empty
	 * buckets give an empty list.
	 */
	public List<StoredTile> snapshot(String bucketId) {
		Map<StoredTile.ChunkKey, StoredTile> tiles = this.buckets.get(bucketId);
		if (tiles == null || tiles.isEmpty()) {
			return List.of();
		}
		return new ArrayList<>(tiles.values());
	}

	/**
	 * Copies tiles through putIfNewer, so only tiles passing its timestamp and content checks land
	 * in the target; the source bucket is left as it is. Returns the accepted tiles, empty when
	 * both ids match.
	 */
	public List<StoredTile> mergeBucket(String fromBucket, String toBucket) {
		if (fromBucket.equals(toBucket)) {
			return List.of();
		}
		List<StoredTile> source = snapshot(fromBucket);
		if (source.isEmpty()) {
			return List.of();
		}
		List<StoredTile> accepted = new ArrayList<>();
		for (StoredTile tile : source) {
			if (putIfNewer(toBucket, tile)) {
				accepted.add(tile);
			}
		}
		return accepted;
	}

	/**
	 * An IOException is logged, not thrown, and the buckets keep whatever was loaded before it.
	 */
	public void load(MinecraftServer server) {
		try {
			loadFromRoot(server.getWorldPath(LevelResource.ROOT).resolve("ellevan"));
		} catch (IOException e) {
			ElleVan.LOGGER.error("Failed to load shared map cache", e);
		}
	}

	public void save(MinecraftServer server) {
		try {
			saveToRoot(server.getWorldPath(LevelResource.ROOT).resolve("ellevan"));
		} catch (IOException e) {
			ElleVan.LOGGER.error("Failed to save shared map cache", e);
		}
	}

	/**
	 * Buckets are cleared and the root set before migration, so legacy folders already sit under
	 * global/ when it is read. A failing team bucket is logged and skipped, while a failure in
	 * global propagates.
	 */
	public void loadFromRoot(Path root) throws IOException {
		this.buckets.clear();
		this.storageRoot = root;
		Files.createDirectories(this.storageRoot);
		migrateLegacyLayout(this.storageRoot);
		loadBucket("global", this.storageRoot.resolve("global"));

		Path teamsRoot = this.storageRoot.resolve("teams");
		if (Files.isDirectory(teamsRoot)) {
			try (Stream<Path> teamDirs = Files.list(teamsRoot)) {
				teamDirs.filter(Files::isDirectory).forEach(teamDir -> {
					// The bucket id mirrors the path below the root, e.g. teams/red, which
					// bucketDir resolves back to this same folder.
					String bucketId = "teams/" + teamDir.getFileName();
					try {
						loadBucket(bucketId, teamDir);
					} catch (IOException e) {
						ElleVan.LOGGER.warn("Failed to load team bucket {}", bucketId, e);
					}
				});
			}
		}
	}

	/**
	 * Leaves storageRoot unchanged, so queued writes still target the root that was loaded, even
	 * when saving elsewhere.
	 */
	public void saveToRoot(Path root) throws IOException {
		Files.createDirectories(root);
		for (Map.Entry<String, ConcurrentHashMap<StoredTile.ChunkKey, StoredTile>> entry : this.buckets.entrySet()) {
			saveBucketCompact(bucketDir(root, entry.getKey()), entry.getValue().values());
		}
	}

	/**
	 * Loads the folder (moving legacy folders and reading .bin tiles), saves it back as region
	 * files, where deleteLegacyBins runs for each dimension written, then clears memory and the
	 * root. Returns the tile count loaded.
	 */
	public int migrateStorage(Path root) throws IOException {
		loadFromRoot(root);
		int tiles = size();
		saveToRoot(root);
		clear();
		return tiles;
	}

	private void loadBucket(String bucketId, Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return;
		}

		ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> tiles = this.buckets.computeIfAbsent(
				bucketId,
				ignored -> new ConcurrentHashMap<>());

		// Each subdirectory is one dimension, its name mapped back to a dimension id by
		// RegionTileStore.dimensionFromDirName.
		try (Stream<Path> dimDirs = Files.list(dir)) {
			for (Path dimDir : dimDirs.filter(Files::isDirectory).toList()) {
				Identifier dimension = RegionTileStore.dimensionFromDirName(dimDir.getFileName().toString());
				loadDimensionDir(dimDir, dimension, tiles);
			}
		}
	}

	private static void loadDimensionDir(
			Path dimDir,
			Identifier dimension,
			ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> tiles) throws IOException {
		// Both region and .bin files are read; a plain put means a file later in the listing
		// replaces an earlier tile for the same chunk regardless of timestamp.
		try (Stream<Path> paths = Files.list(dimDir)) {
			for (Path path : paths.toList()) {
				String name = path.getFileName().toString();
				if (name.endsWith(".jmregion")) {
					RegionTileStore.loadRegion(path, dimension, tile -> tiles.put(tile.key(), tile));
				} else if (name.endsWith(".bin")) {
					StoredTile tile = readLegacyTileFile(path);
					if (tile != null) {
						tiles.put(tile.key(), tile);
					}
				}
			}
		}
	}

	/**
	 * Groups tiles by dimension, then region, and writes one region file per group. Afterwards it
	 * prunes unreferenced region files and legacy bins in that dimension folder. Dimension folders
	 * holding no tiles of this bucket are not touched.
	 */
	private static void saveBucketCompact(Path bucketDir, Iterable<StoredTile> tiles) throws IOException {
		Map<Identifier, List<StoredTile>> byDimension = new HashMap<>();
		for (StoredTile tile : tiles) {
			byDimension.computeIfAbsent(tile.dimension(), ignored -> new ArrayList<>()).add(tile);
		}

		for (Map.Entry<Identifier, List<StoredTile>> entry : byDimension.entrySet()) {
			Path dimDir = bucketDir.resolve(RegionTileStore.dimensionDirName(entry.getKey()));
			Files.createDirectories(dimDir);
			Map<Long, List<StoredTile>> byRegion = RegionTileStore.groupByRegion(entry.getValue());
			for (Map.Entry<Long, List<StoredTile>> regionEntry : byRegion.entrySet()) {
				long key = regionEntry.getKey();
				RegionTileStore.writeRegionCompact(
						dimDir,
						RegionTileStore.keyRegionX(key),
						RegionTileStore.keyRegionZ(key),
						regionEntry.getValue());
			}
			pruneOrphanRegions(dimDir, byRegion.keySet());
			RegionTileStore.deleteLegacyBins(dimDir);
		}
	}

	private static void pruneOrphanRegions(Path dimDir, Set<Long> activeRegions) throws IOException {
		if (!Files.isDirectory(dimDir)) {
			return;
		}
		try (Stream<Path> paths = Files.list(dimDir)) {
			for (Path path : paths.toList()) {
				String name = path.getFileName().toString();
				if (!name.endsWith(".jmregion") || !name.startsWith("r.")) {
					continue;
				}
				// File names have the form r.<regionX>.<regionZ>.jmregion
				String coords = name.substring(2, name.length() - ".jmregion".length());
				// E.g. r.-1.3.jmregion gives coords "-1.3", split into -1 and 3; names with any
				// other dot count are skipped.
				String[] parts = coords.split("\\.");
				if (parts.length != 2) {
					continue;
				}
				long key = RegionTileStore.regionKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
				if (!activeRegions.contains(key)) {
					Files.deleteIfExists(path);
				}
			}
		}
	}

	/**
	 * Moves each top-level folder other than global and teams into global/ under the same name; if
	 * global/ already holds that name, the folder stays where it is and a warning is logged.
	 */
	private static void migrateLegacyLayout(Path root) throws IOException {
		Path global = root.resolve("global");
		try (Stream<Path> children = Files.list(root)) {
			for (Path child : children.toList()) {
				if (!Files.isDirectory(child)) {
					continue;
				}
				String name = child.getFileName().toString();
				if ("global".equals(name) || "teams".equals(name)) {
					continue;
				}
				Path target = global.resolve(name);
				Files.createDirectories(global);
				if (Files.exists(target)) {
					ElleVan.LOGGER.warn("Skipping legacy migrate for {} (already exists under global)", name);
					continue;
				}
				Files.move(child, target);
				ElleVan.LOGGER.info("Migrated legacy shared-map folder {} into global/", name);
			}
		}
	}

	private static Path bucketDir(Path root, String bucketId) {
		if ("global".equals(bucketId)) {
			return root.resolve("global");
		}
		return root.resolve(bucketId);
	}

	/**
	 * Layout: int version, UTF dimension id, int chunk x, int chunk z, long timestamp, int length,
	 * then the compressed bytes. Null on a wrong version, a length below 0 or above
	 * MAX_COMPRESSED_BYTES, or a short file; e.g. length 500 with 300 bytes left gives null.
	 */
	private static StoredTile readLegacyTileFile(Path path) throws IOException {
		try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
			int version = in.readInt();
			if (version != LEGACY_FILE_VERSION) {
				return null;
			}

			Identifier dimension = Identifier.parse(in.readUTF());
			int chunkX = in.readInt();
			int chunkZ = in.readInt();
			long timestamp = in.readLong();
			int length = in.readInt();

			if (length < 0 || length > SnapshotCompression.MAX_COMPRESSED_BYTES) {
				return null;
			}

			byte[] data = in.readNBytes(length);
			if (data.length != length) {
				return null;
			}

			return new StoredTile(dimension, chunkX, chunkZ, timestamp, data);
		}
	}
}
