/*
 * Network payload carrying the server world's level name and seed, registered under the id
 * ellevan:world_session. Its codec writes the name as a UTF string followed by the seed as a long.
 */
package com.ellevan.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server world level name and seed. */
public record ServerWorldSessionPayload(String levelName, long seed) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerWorldSessionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ellevan", "world_session"));

    public static final StreamCodec<FriendlyByteBuf, ServerWorldSessionPayload> STREAM_CODEC =
            StreamCodec.of(ServerWorldSessionPayload::encode, ServerWorldSessionPayload::decode);

    private static void encode(FriendlyByteBuf buf, ServerWorldSessionPayload payload) {
        // The write order here must match the read order in decode: first the string, then the
        // long.
        buf.writeUtf(payload.levelName);
        buf.writeLong(payload.seed);
    }

    private static ServerWorldSessionPayload decode(FriendlyByteBuf buf) {
        // The arguments are read left to right, so readUtf consumes the name before readLong
        // consumes the seed, mirroring encode.
        return new ServerWorldSessionPayload(buf.readUtf(), buf.readLong());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
