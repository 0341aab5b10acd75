/*
 * Collects tiles one player sends so they reach other players on the next tick rather than at
 * once. relay queues the tile for each other online player that TeamShare.canRelay allows, and
 * tick sends each player's whole queue as a single batch and then removes the entry.
 */
package com.ellevan.server;

import com.ellevan.network.TileBatchSender;
import com.ellevan.server.team.TeamShare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Defers delivering relay tiles to other clients until the next server tick.
 */
public final class RelayOutbox {

    private static final ConcurrentHashMap<UUID, ArrayDeque<StoredTile>> PENDING = new ConcurrentHashMap<>();

    private RelayOutbox() {
    }

    public static void relay(ServerPlayer sender, StoredTile tile) {
        for (ServerPlayer player : sender.level().getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(sender.getUUID())) {
                continue;
            }
            if (!TeamShare.canRelay(sender, player)) {
                continue;
            }
            // Tiles queue in arrival order, one deque per receiving player.
            PENDING.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>()).addLast(tile);
        }
    }

    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, ArrayDeque<StoredTile>>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<StoredTile>> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ArrayDeque<StoredTile> queue = entry.getValue();
            // Entries for offline players or empty queues are dropped without sending.
            if (player == null || queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }
            // The queue is drained completely, so a player gets at most one batch per tick
            // whatever its size.
            List<StoredTile> batch = new ArrayList<>(queue.size());
            StoredTile next;
            while ((next = queue.poll()) != null) {
                batch.add(next);
            }
            TileBatchSender.send(player, batch);
            it.remove();
        }
    }

    public static void clear() {
        PENDING.clear();
    }
}
