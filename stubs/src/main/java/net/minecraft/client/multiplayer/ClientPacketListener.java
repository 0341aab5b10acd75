// Stand-in for Minecraft's ClientPacketListener: the client's play connection, joined here directly to
// the player that stands for this client on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }
}
