// Stand-in for Minecraft's ResourceKey: the id of a registry entry, such as a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
