// Stand-in for NeoForge's ConfigurationScreen; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    public static class ConfigurationSectionScreen extends Screen {
        /**
         * Ignores its arguments; NeoForge's builds the config editor.
         */
        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig config, Component title) {
        }
    }
}
