/*
 * Defines constant tag keys for entity types and items, all built through the shared id helper so
 * they live in the "solslevelingsystem" namespace. The keys are created once when the class loads,
 * and which entries they match is decided by tag data, not by this code.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Entity and item tag keys in the mod's namespace.
 */
public final class LevelingTags {
    /**
     * Entity-type keys; an entity type is in one of these tags only if tag data under this
     * namespace lists it, so a tag with no data matches nothing.
     */
    public static final TagKey<EntityType<?>> DENIED = entity("denied");
    public static final TagKey<EntityType<?>> VALID = entity("valid");
    public static final TagKey<EntityType<?>> BOSSES = entity("bosses");
    public static final TagKey<EntityType<?>> LIMIT_BREAKER_ELITES = entity("limit_breaker_elites");
    public static final TagKey<EntityType<?>> LIMIT_BREAKER_DENIED = entity("limit_breaker_denied");
    public static final TagKey<EntityType<?>> TRAINING = entity("training");
    public static final TagKey<EntityType<?>> AGGRESSIVE_NEUTRAL = entity("aggressive_neutral");

    /**
     * Item keys follow the same rule; for example item("lucky_drop_excluded") yields the key
     * solslevelingsystem:lucky_drop_excluded in the item registry.
     */
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_ELIGIBLE = item("limit_breaker_bonus_eligible");
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_EXCLUDED = item("limit_breaker_bonus_excluded");
    public static final TagKey<Item> LIMIT_BREAKER_BONUS_NBT_ALLOWED = item("limit_breaker_bonus_nbt_allowed");
    public static final TagKey<Item> LUCKY_DROP_EXCLUDED = item("lucky_drop_excluded");
    public static final TagKey<Item> LUCKY_DROP_NBT_ALLOWED = item("lucky_drop_nbt_allowed");

    private static TagKey<EntityType<?>> entity(String path) {
        return TagKey.create(Registries.ENTITY_TYPE, id(path));
    }

    private static TagKey<Item> item(String path) {
        return TagKey.create(Registries.ITEM, id(path));
    }

    /**
     * Every key shares this one namespace, so changing the string here renames every tag at once.
     * Paths must be valid resource-location characters, or fromNamespaceAndPath throws.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path);
    }

    private LevelingTags() {}
}
