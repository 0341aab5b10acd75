/*
 * Writes tiles to disk on a single background daemon thread. start must run before enqueue,
 * because jobs offered while stopped are dropped. drainAndStop stops intake, interrupts the
 * worker, waits up to 60 seconds, then writes whatever is still queued on the calling thread.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TilePersistQueue {

	private record PersistJob(String bucketId, StoredTile tile) {
	}

	private static final BlockingQueue<PersistJob> QUEUE = new LinkedBlockingQueue<>();
	private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
	private static volatile Thread worker;

	private TilePersistQueue() {
	}

	public static void start() {
		// Compare-and-set makes repeated calls no-ops while already running.
		if (!RUNNING.compareAndSet(false, true)) {
			return;
		}
		worker = new Thread(TilePersistQueue::runLoop, "ellevan-persist");
		worker.setDaemon(true);
		worker.start();
	}

	public static void enqueue(String bucketId, StoredTile tile) {
		if (!RUNNING.get()) {
			return;
		}
		QUEUE.offer(new PersistJob(bucketId, tile));
	}

	public static void drainAndStop() {
		RUNNING.set(false);
		Thread thread = worker;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(TimeUnit.SECONDS.toMillis(60));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			worker = null;
		}
		drainRemaining();
	}

	private static void runLoop() {
		// While running, take blocks for the next job; after a stop, 50 ms polls end the loop once
		// the queue empties. An interrupt breaks out and drainRemaining writes the rest.
		while (RUNNING.get() || !QUEUE.isEmpty()) {
			try {
				PersistJob job = RUNNING.get()
						? QUEUE.take()
						: QUEUE.poll(50, TimeUnit.MILLISECONDS);
				if (job == null) {
					continue;
				}
				process(job);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		drainRemaining();
	}

	private static void drainRemaining() {
		PersistJob job;
		while ((job = QUEUE.poll()) != null) {
			process(job);
		}
	}

	private static void process(PersistJob job) {
		// The folder is looked up at write time, so jobs handled after ServerTileCache.clear find
		// no root and are dropped.
		Path dimDir = ServerTileCache.get().dimDirFor(job.bucketId(), job.tile().dimension());
		if (dimDir == null) {
			return;
		}
		try {
			Files.createDirectories(dimDir);
			RegionTileStore.writeTile(dimDir, job.tile());
		} catch (IOException e) {
			ElleVan.LOGGER.warn(
					"Failed to persist tile {} {},{}",
					job.tile().dimension(),
					job.tile().chunkX(),
					job.tile().chunkZ(),
					e);
		}
	}
}
