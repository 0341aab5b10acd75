// Stand-in for NeoForge's NeoForge class: its game event bus (from NeoForge's bus library); compile-only,
// for the NeoForge classes kept in the build.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
