/*
 * Declares three optional tags in the solslevelingsystem namespace and decides whether a held item
 * counts for mobile handling. isMobileHandlingItem checks its cases in a fixed order: a null,
 * empty or excluded stack is rejected, an item in the explicit tag is accepted, and otherwise the
 * item's use action decides.
 */
package com.pelnera.levelingsystem.forge1165.passive;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.Tags;

public final class DexterityCompatibilityTags {
    public static final Tags.IOptionalNamedTag<Block> AGILE_CLIMBER = BlockTags.createOptional(new ResourceLocation("solslevelingsystem", "agile_climber_compatible"));
    public static final Tags.IOptionalNamedTag<Item> MOBILE_HANDLING = ItemTags.createOptional(new ResourceLocation("solslevelingsystem", "mobile_handling_compatible"));
    public static final Tags.IOptionalNamedTag<Item> MOBILE_HANDLING_EXCLUDED = ItemTags.createOptional(new ResourceLocation("solslevelingsystem", "mobile_handling_excluded"));

    private DexterityCompatibilityTags() {
    }

    public static boolean isMobileHandlingItem(ItemStack stack) {
        // The exclusion tag is checked before the inclusion tag, so an item listed in both is
        // rejected.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().func_206844_a(MOBILE_HANDLING_EXCLUDED)) {
            return false;
        }
        if (stack.func_77973_b().func_206844_a(MOBILE_HANDLING)) {
            return true;
        }
        // This is the fallback for untagged items. The actions EAT, DRINK, BOW, CROSSBOW and BLOCK
        // count, and every other use action returns false.
        UseAction action = stack.func_77975_n();
        return action == UseAction.EAT
            || action == UseAction.DRINK
            || action == UseAction.BOW
            || action == UseAction.CROSSBOW
            || action == UseAction.BLOCK;
    }
}
