// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the game's damage types, by their vanilla ids. */
public class DamageTypes {
    /**
     * The game keeps this registry key in Registries.DAMAGE_TYPE; here it is package-private and
     * serves only to build the keys below.
     */
    static final ResourceKey<Registry<DamageType>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));

    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> CACTUS = key("cactus");
    public static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath");
    public static final ResourceKey<DamageType> DROWN = key("drown");
    public static final ResourceKey<DamageType> FALL = key("fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world");
    public static final ResourceKey<DamageType> GENERIC = key("generic");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> MAGIC = key("magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");
    public static final ResourceKey<DamageType> STARVE = key("starve");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = key("sweet_berry_bush");
    public static final ResourceKey<DamageType> THORNS = key("thorns");
    public static final ResourceKey<DamageType> WITHER = key("wither");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name));
    }
}
