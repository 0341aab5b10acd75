// Stand-in for Minecraft's PlayerList: the players online on a server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Only appends the player, while Minecraft's version also takes a connection and sets up the
     * login.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
