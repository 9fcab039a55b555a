// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these eleven particle types exist in this stub; the game registers many more, so other ids
 * find nothing here.
 */
public class ParticleTypes {
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack");
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final SimpleParticleType WITCH = register("witch");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType PORTAL = register("portal");

    private static SimpleParticleType register(String path) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(path),
                new SimpleParticleType());
    }
}
