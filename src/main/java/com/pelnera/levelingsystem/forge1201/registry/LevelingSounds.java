/*
 * Registers six sound events under the "solslevelingsystem" namespace through one deferred
 * register. Each constant comes from sound, which queues a supplier keyed by its path. register
 * must be given the mod event bus before the registry event fires, or none of the RegistryObject
 * fields will resolve.
 */
package com.pelnera.levelingsystem.forge1201.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LevelingSounds {
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "solslevelingsystem");
    public static final RegistryObject<SoundEvent> ADAPTATION_STACK = sound("adaptation_stack");
    public static final RegistryObject<SoundEvent> LIMIT_OFFER = sound("limit_offer");
    public static final RegistryObject<SoundEvent> LIMIT_ACCEPT = sound("limit_accept");
    public static final RegistryObject<SoundEvent> LIMIT_SUCCESS = sound("limit_success");
    public static final RegistryObject<SoundEvent> LIMIT_CRASH = sound("limit_crash");
    public static final RegistryObject<SoundEvent> LIMIT_LOST = sound("limit_lost");

    private LevelingSounds() {
    }

    public static void register(IEventBus bus) {
        SOUNDS.register(bus);
    }

    private static RegistryObject<SoundEvent> sound(String path) {
        // The same path names both the registry entry and the ResourceLocation passed to
        // m_262824_, so each constant's id matches its sound location.
        return SOUNDS.register(path, () -> SoundEvent.m_262824_(new ResourceLocation("solslevelingsystem", path)));
    }
}
