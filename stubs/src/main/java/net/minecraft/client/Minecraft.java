// Stand-in for Minecraft's client: its game folder, user, connection, level and player, set by the host.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;

public class Minecraft extends BlockableEventLoop {
    private static final Minecraft INSTANCE = new Minecraft();

    /** A ClientLevel while in a world; typed Level so the mod's {@code instanceof ClientLevel} test compiles on Java 17. */
    public Level level;
    public LocalPlayer player;
    public File gameDirectory = new File(".");
    /**
     * Always named Player here, where Minecraft's user comes from the launch login.
     */
    private final User user = new User("Player");
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    /** Non-null while connected to a server. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Set by the host on connecting (a remote server's entry, or the integrated server) and cleared on leaving. */
    public void setConnection(ClientPacketListener connection, ServerData currentServer, IntegratedServer singleplayerServer) {
        this.connection = connection;
        this.currentServer = currentServer;
        this.singleplayerServer = singleplayerServer;
    }
}
