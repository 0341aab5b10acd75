// Stand-in for NeoForge's FMLClientSetupEvent; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
