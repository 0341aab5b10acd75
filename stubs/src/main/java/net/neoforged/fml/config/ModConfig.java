// Stand-in for NeoForge's ModConfig; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.fml.config;

public interface ModConfig {
    String getModId();

    enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
