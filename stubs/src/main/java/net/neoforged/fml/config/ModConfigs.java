// Stand-in for NeoForge's ModConfigs; compile-only, for the NeoForge classes kept in the build. This
// Fabric program registers no NeoForge configs.
package net.neoforged.fml.config;

import java.util.Set;

public final class ModConfigs {
    private ModConfigs() {
    }

    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        // Always empty, unlike NeoForge's, which lists registered configs.
        return Set.of();
    }
}
