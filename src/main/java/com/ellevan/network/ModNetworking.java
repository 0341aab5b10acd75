/*
 * Registers the mod's payload types with Fabric networking and attaches their receivers on each
 * side. registerCommon binds each type to its codec for the direction it travels; the single-tile
 * update is registered both ways. Server and client receivers move the work onto the main thread
 * before calling the server handler, the tile bridge or the catalog sync. The send helpers are
 * thin overloads, so callers choose the direction by method name and the packet type by argument.
 */
package com.ellevan.network;

import com.ellevan.client.sync.CatalogSync;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class ModNetworking {
    private ModNetworking() {
    }

    public static void registerCommon() {
        // A payload type must be registered for a direction before it can be sent or received that
        // way. The single-tile packet has both a serverbound registration and a clientbound one.
        PayloadTypeRegistry.serverboundPlay().register(ChunkTileUpdatePayload.TYPE, ChunkTileUpdatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChunkTileUpdatePayload.TYPE, ChunkTileUpdatePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClientSyncHelloPayload.TYPE, ClientSyncHelloPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClientMissingBatchPayload.TYPE, ClientMissingBatchPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ChunkTileBatchPayload.TYPE, ChunkTileBatchPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ServerCatalogBatchPayload.TYPE, ServerCatalogBatchPayload.STREAM_CODEC);
    }

    public static void registerServer() {
        // Unlike registerClient, this calls registerCommon itself, so the types are in place
        // before the server receivers are attached.
        registerCommon();
        ServerPlayNetworking.registerGlobalReceiver(ChunkTileUpdatePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The player is captured on the network thread, while the handler itself runs through
            // server.execute on the server thread.
            context.server().execute(() -> ServerPacketHandler.handleTileUpdate(payload, player));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClientSyncHelloPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> ServerPacketHandler.handleSyncHello(payload, player));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClientMissingBatchPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> ServerPacketHandler.handleMissingBatch(payload, player));
        });
    }

    public static void registerClient() {
        ClientPlayNetworking.registerGlobalReceiver(ChunkTileUpdatePayload.TYPE, (payload, context) -> {
            // client.execute defers the bridge call to the client thread.
            context.client().execute(() -> ClientTileBridge.apply(
                    payload.dimension(),
                    payload.chunkX(),
                    payload.chunkZ(),
                    payload.timestamp(),
                    payload.compressedSnapshot()
            ));
        });
        ClientPlayNetworking.registerGlobalReceiver(ChunkTileBatchPayload.TYPE, (payload, context) -> {
            // The whole batch is applied in a single task, in the order the tiles were decoded.
            context.client().execute(() -> {
                for (ChunkTileUpdatePayload.TileEntry tile : payload.tiles()) {
                    ClientTileBridge.apply(
                            tile.dimension(),
                            tile.chunkX(),
                            tile.chunkZ(),
                            tile.timestamp(),
                            tile.compressedSnapshot()
                    );
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ServerCatalogBatchPayload.TYPE, (payload, context) -> {
            // Catalog batches also go through client.execute before CatalogSync sees them.
            context.client().execute(() -> CatalogSync.onCatalogBatch(payload));
        });
    }

    /**
     * There is one overload for each serverbound type registered in registerCommon.
     */
    public static void sendToServer(ChunkTileUpdatePayload payload) {
        ClientPlayNetworking.send(payload);
    }

    public static void sendToServer(ClientSyncHelloPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    public static void sendToServer(ClientMissingBatchPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    /**
     * These overloads cover only the clientbound types registered in registerCommon.
     */
    public static void sendToPlayer(ChunkTileUpdatePayload payload, ServerPlayer player) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendToPlayer(ChunkTileBatchPayload payload, ServerPlayer player) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendToPlayer(ServerCatalogBatchPayload payload, ServerPlayer player) {
        ServerPlayNetworking.send(player, payload);
    }
}
