// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game event bus. */
public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
