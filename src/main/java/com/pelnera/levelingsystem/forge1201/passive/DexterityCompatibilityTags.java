/*
 * Defines tag keys in the solslevelingsystem namespace that let data packs add blocks or items to
 * the dexterity passives or remove items from them, and decides whether a held stack counts for
 * mobile handling.
 */
package com.pelnera.levelingsystem.forge1201.passive;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Block;

/** Cross-mod compatibility tags for the dexterity passives. */
public final class DexterityCompatibilityTags {
    public static final TagKey<Block> AGILE_CLIMBER = TagKey.m_203882_(Registries.f_256747_, id("agile_climber_compatible"));
    public static final TagKey<Item> MOBILE_HANDLING = TagKey.m_203882_(Registries.f_256913_, id("mobile_handling_compatible"));
    public static final TagKey<Item> MOBILE_HANDLING_EXCLUDED = TagKey.m_203882_(Registries.f_256913_, id("mobile_handling_excluded"));

    private static ResourceLocation id(String path) { return new ResourceLocation("solslevelingsystem", path); }
    private DexterityCompatibilityTags() {}

    /** Item tags may opt items in or out; otherwise only eat, drink, bow, crossbow and block animations qualify. */
    public static boolean isMobileHandlingItem(ItemStack stack) {
        // The excluded tag is checked before the compatible tag, so an item in both tags is
        // rejected; null and empty stacks are rejected before any tag lookup.
        if (stack == null || stack.m_41619_() || stack.m_204117_(MOBILE_HANDLING_EXCLUDED)) return false;
        if (stack.m_204117_(MOBILE_HANDLING)) return true;
        // Without a tag match, the stack's use animation decides; every other animation returns
        // false.
        UseAnim action = stack.m_41780_();
        return action == UseAnim.EAT || action == UseAnim.DRINK || action == UseAnim.BOW
                || action == UseAnim.CROSSBOW || action == UseAnim.BLOCK;
    }
}
