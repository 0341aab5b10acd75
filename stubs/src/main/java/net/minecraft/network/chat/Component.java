// Stand-in for Minecraft's Component; compile-only, for the NeoForge client class.
package net.minecraft.network.chat;

public record Component(String translationKey) {
    public static Component translatable(String key) {
        return new Component(key);
    }
}
