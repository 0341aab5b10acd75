// Stand-in for Fabric API's PayloadTypeRegistry: one codec per payload type and direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    private final String direction;
    /**
     * Codecs here take a plain FriendlyByteBuf, unlike Fabric's play registries, which use
     * RegistryFriendlyByteBuf, and register returns nothing where Fabric returns the type paired
     * with its codec.
     */
    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException(direction + " payload type " + type.id() + " is already registered");
        }
    }

    public boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return codecs.containsKey(type.id());
    }

    /** Encodes the payload with its registered codec and decodes a copy, as the wire does. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T copy(T payload) {
        var codec = (StreamCodec<FriendlyByteBuf, T>) codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException(direction + " payload type " + payload.type().id() + " is not registered");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            return codec.decode(buf);
        } finally {
            buf.release();
        }
    }
}
