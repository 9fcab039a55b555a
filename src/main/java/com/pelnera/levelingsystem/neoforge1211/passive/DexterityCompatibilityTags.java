/*
 * Defines block and item tags in the solslevelingsystem namespace and decides whether an item
 * stack counts for mobile handling.
 */
package com.pelnera.levelingsystem.neoforge1211.passive;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Block;

public final class DexterityCompatibilityTags {
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path); }
    public static final TagKey<Block> AGILE_CLIMBER = TagKey.create(Registries.BLOCK, id("agile_climber_compatible"));
    public static final TagKey<Item> MOBILE_HANDLING = TagKey.create(Registries.ITEM, id("mobile_handling_compatible"));
    public static final TagKey<Item> MOBILE_HANDLING_EXCLUDED = TagKey.create(Registries.ITEM, id("mobile_handling_excluded"));

    private DexterityCompatibilityTags() {}

    /**
     * The exclusion tag is checked first, so a stack in both tags returns false, and null or empty
     * stacks always return false. An untagged stack falls back to its use animation. For example,
     * food (EAT) or a shield (BLOCK) qualifies, while an item with no special use animation does
     * not.
     */
    public static boolean isMobileHandlingItem(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.is(MOBILE_HANDLING_EXCLUDED)) return false;
        if (stack.is(MOBILE_HANDLING)) return true;
        UseAnim action = stack.getUseAnimation();
        return action == UseAnim.EAT
                || action == UseAnim.DRINK
                || action == UseAnim.BOW
                || action == UseAnim.CROSSBOW
                || action == UseAnim.BLOCK;
    }
}
