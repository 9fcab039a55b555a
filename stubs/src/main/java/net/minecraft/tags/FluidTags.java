// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Vanilla fluid tags. The stand-in has no fluid class, so these keys are typed by Object. */
public class FluidTags {
    private static final ResourceKey<Registry<Object>> FLUID = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid"));

    public static final TagKey<Object> WATER = TagKey.create(FLUID, ResourceLocation.withDefaultNamespace("water"));

    private FluidTags() {
    }
}
