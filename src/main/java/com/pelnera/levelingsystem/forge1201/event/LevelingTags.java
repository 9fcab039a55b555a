/*
 * Declares tag keys for entity types and items under the solslevelingsystem namespace, each built
 * once at class load through the shared id helper, so other code can test tag membership against
 * fixed constants.
 */
package com.pelnera.levelingsystem.forge1201.event;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class LevelingTags {
    /**
     * Entity-type tags: each name becomes the path of a solslevelingsystem identifier, so "denied"
     * resolves to solslevelingsystem:denied.
     */
    public static final TagKey<EntityType<?>> DENIED = entity("denied");
    public static final TagKey<EntityType<?>> VALID = entity("valid");
    public static final TagKey<EntityType<?>> BOSSES = entity("bosses");
    public static final TagKey<EntityType<?>> LIMIT_BREAKER_ELITES = entity("limit_breaker_elites");
    public static final TagKey<EntityType<?>> LIMIT_BREAKER_DENIED = entity("limit_breaker_denied");
    public static final TagKey<EntityType<?>> TRAINING = entity("training");
    public static final TagKey<EntityType<?>> AGGRESSIVE_NEUTRAL = entity("aggressive_neutral");

    /**
     * Item tags are built the same way through item(), for example
     * solslevelingsystem:lucky_drop_excluded.
     */
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_ELIGIBLE = item("limit_breaker_bonus_eligible");
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_EXCLUDED = item("limit_breaker_bonus_excluded");
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_NBT_ALLOWED = item("limit_breaker_bonus_nbt_allowed");
    public static final TagKey<Item> LUCKY_DROP_EXCLUDED = item("lucky_drop_excluded");
    public static final TagKey<Item> LUCKY_DROP_NBT_ALLOWED = item("lucky_drop_nbt_allowed");

    /**
     * Returns a key typed to EntityType, pairing the given path with the shared namespace from
     * id().
     */
    private static TagKey<EntityType<?>> entity(String path) {
        return TagKey.m_203882_(Registries.f_256939_, id(path));
    }

    private static TagKey<Item> item(String path) {
        return TagKey.m_203882_(Registries.f_256913_, id(path));
    }

    /**
     * Every key in the class is built here, so changing this namespace renames all tags together.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("solslevelingsystem", path);
    }

    /**
     * A private constructor keeps the class a pure holder of constants.
     */
    private LevelingTags() {}
}
