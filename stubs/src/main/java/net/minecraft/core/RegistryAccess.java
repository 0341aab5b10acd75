// Stand-in for Minecraft's RegistryAccess; the mod only hands it on to JourneyMap.
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
