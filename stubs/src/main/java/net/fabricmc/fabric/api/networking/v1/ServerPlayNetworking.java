// Stand-in for Fabric API's ServerPlayNetworking. Payloads from a client reach the receiver registered
// for their type; payloads sent to a player reach the local client's receivers when the player is the
// local client's. Both directions are kept per player, for the host and the tests to read.
package net.fabricmc.fabric.api.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> RECEIVED = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().copy(payload);
        SENT.computeIfAbsent(player.getUUID(), id -> new CopyOnWriteArrayList<>()).add(copy);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer().getUUID().equals(player.getUUID())) {
            // Reaches the client at once, only if the local client is that player, where Fabric
            // sends over the connection.
            ClientPlayNetworking.receive(copy);
        }
    }

    /** Every payload sent to the player so far, oldest first. */
    public static List<CustomPacketPayload> sent(ServerPlayer player) {
        return SENT.getOrDefault(player.getUUID(), List.of());
    }

    /** Every payload received from the player's client so far, oldest first. */
    public static List<CustomPacketPayload> received(ServerPlayer player) {
        return RECEIVED.getOrDefault(player.getUUID(), List.of());
    }

    /** A payload arriving from the player's client. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().copy(payload);
        RECEIVED.computeIfAbsent(player.getUUID(), id -> new CopyOnWriteArrayList<>()).add(copy);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type().id());
        if (handler != null) {
            // Runs on the calling thread; Fabric uses the server thread.
            handler.receive(copy, new Context(player, player.level().getServer()));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
