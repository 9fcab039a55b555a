/*
 * Registers six sound events under the solslevelingsystem namespace through one deferred register.
 * Each holder is created when the class initialises. register must then be called with the mod's
 * event bus so that the entries are added during registration and the holders can resolve.
 */
package com.pelnera.levelingsystem.neoforge1211.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LevelingSounds {
    /**
     * A single register is shared by every holder below, and its namespace matches the one used in
     * each sound id.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "solslevelingsystem");

    public static final DeferredHolder<SoundEvent, SoundEvent> ADAPTATION_STACK =
            sound("adaptation_stack");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIMIT_OFFER =
            sound("limit_offer");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIMIT_ACCEPT =
            sound("limit_accept");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIMIT_SUCCESS =
            sound("limit_success");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIMIT_CRASH =
            sound("limit_crash");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIMIT_LOST =
            sound("limit_lost");

    private LevelingSounds() {}

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String path) {
        // Each event is variable-range, and its id solslevelingsystem:path is built from the same
        // string as the registry name.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path)));
    }
}
