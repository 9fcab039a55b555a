/*
 * Declares fixed, shared handles to entity-type and item tags, all in the "solslevelingsystem"
 * namespace, so other code can test membership without rebuilding tag ids. Each constant is built
 * once when the class loads and holds only an id, while the game fills in which entries the tag
 * contains.
 */
package com.pelnera.levelingsystem.forge1165.event;

import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.ITag;
import net.minecraft.tags.ItemTags;

public final class LevelingTags {
	/**
	 * The private constructor blocks instantiation, because the class only exposes static
	 * constants.
	 */
	private LevelingTags() {
	}

	/**
	 * A tag's id is its path, such as "denied", prefixed by "solslevelingsystem:". Renaming a
	 * string breaks the link to any tag data using the old id.
	 */
	public static final ITag.INamedTag<EntityType<?>> DENIED = EntityTypeTags.func_232896_a_("solslevelingsystem:denied");
	public static final ITag.INamedTag<EntityType<?>> VALID = EntityTypeTags.func_232896_a_("solslevelingsystem:valid");
	public static final ITag.INamedTag<EntityType<?>> BOSSES = EntityTypeTags.func_232896_a_("solslevelingsystem:bosses");
	public static final ITag.INamedTag<EntityType<?>> LIMIT_BREAKER_ELITES = EntityTypeTags.func_232896_a_(
			"solslevelingsystem:limit_breaker_elites");
	public static final ITag.INamedTag<EntityType<?>> LIMIT_BREAKER_DENIED = EntityTypeTags.func_232896_a_(
			"solslevelingsystem:limit_breaker_denied");
	public static final ITag.INamedTag<EntityType<?>> TRAINING = EntityTypeTags.func_232896_a_(
			"solslevelingsystem:training");
	public static final ITag.INamedTag<EntityType<?>> AGGRESSIVE_NEUTRAL = EntityTypeTags.func_232896_a_(
			"solslevelingsystem:aggressive_neutral");
	/**
	 * Item tags are bound through ItemTags, so they stay separate from the entity-type tags above,
	 * even if an id matches.
	 */
	public static final ITag.INamedTag<Item> LIMIT_BREAKER_BONUS_ELIGIBLE = ItemTags.func_199901_a(
			"solslevelingsystem:limit_breaker_bonus_eligible");
	public static final ITag.INamedTag<Item> LIMIT_BREAKER_BONUS_EXCLUDED = ItemTags.func_199901_a(
			"solslevelingsystem:limit_breaker_bonus_excluded");
	public static final ITag.INamedTag<Item> LIMIT_BREAKER_BONUS_NBT_ALLOWED = ItemTags.func_199901_a(
			"solslevelingsystem:limit_breaker_bonus_nbt_allowed");
	public static final ITag.INamedTag<Item> LUCKY_DROP_EXCLUDED = ItemTags.func_199901_a(
			"solslevelingsystem:lucky_drop_excluded");
	public static final ITag.INamedTag<Item> LUCKY_DROP_NBT_ALLOWED = ItemTags.func_199901_a(
			"solslevelingsystem:lucky_drop_nbt_allowed");
}
