// Stand-in for NeoForge's IPayloadContext; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    void enqueueWork(Runnable task);

    Player player();
}
