/*
 * Declares sound event constants, each built from a ResourceLocation in the minecraft namespace
 * whose path starts with "solslevelingsystem.". ADAPTATION_STACK also exposes its location as
 * ADAPTATION_STACK_ID.
 */
package com.pelnera.levelingsystem.forge1165.registry;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;

public final class LevelingSounds {
    public static final ResourceLocation ADAPTATION_STACK_ID = new ResourceLocation(
            "minecraft", "solslevelingsystem.adaptation_stack");
    public static final SoundEvent ADAPTATION_STACK = new SoundEvent(ADAPTATION_STACK_ID);

    public static final SoundEvent LIMIT_OFFER = sound("limit_offer");
    public static final SoundEvent LIMIT_ACCEPT = sound("limit_accept");
    public static final SoundEvent LIMIT_SUCCESS = sound("limit_success");
    public static final SoundEvent LIMIT_CRASH = sound("limit_crash");
    public static final SoundEvent LIMIT_LOST = sound("limit_lost");

    private LevelingSounds() {
    }

    private static SoundEvent sound(String path) {
        // Builds the same kind of location that ADAPTATION_STACK_ID writes out by hand, so
        // "limit_offer" becomes minecraft:solslevelingsystem.limit_offer.
        return new SoundEvent(new ResourceLocation("minecraft", "solslevelingsystem." + path));
    }
}
