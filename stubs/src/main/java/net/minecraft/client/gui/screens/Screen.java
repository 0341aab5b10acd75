// Stand-in for Minecraft's Screen; compile-only, for the NeoForge client class.
package net.minecraft.client.gui.screens;

public class Screen {
}
