// Stand-in for NeoForge's ModContainer; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.fml;

public interface ModContainer {
    <T> void registerExtensionPoint(Class<T> point, T extension);
}
