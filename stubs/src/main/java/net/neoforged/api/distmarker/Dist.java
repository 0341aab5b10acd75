// Stand-in for NeoForge's Dist; compile-only, for the NeoForge classes kept in the build.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
