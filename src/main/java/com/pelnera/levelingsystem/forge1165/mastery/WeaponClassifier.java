/*
 * Assigns a WeaponClassification to an item stack from four inputs and leaves the final choice to
 * ClassificationRules.resolve. The inputs are an explicit value (supplied by the caller, or
 * registered in ClassificationOverrides, or EXCLUDED for the denied tag), a tag-derived class, an
 * automatic class from the item's type, class-name signals and use action, and whether the
 * main-hand attribute modifiers contain one particular attribute. masteryFor and
 * isDirectRangedDamageCandidate both build on classify. Class-name signals are cached per item
 * class.
 */
package com.pelnera.levelingsystem.forge1165.mastery;

import com.pelnera.levelingsystem.core.mastery.ClassificationRules;
import com.pelnera.levelingsystem.core.mastery.ModdedWeaponSignals;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;

import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.AxeItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ShootableItem;
import net.minecraft.item.SwordItem;
import net.minecraft.item.ToolItem;
import net.minecraft.item.TridentItem;
import net.minecraft.item.UseAction;
import net.minecraft.tags.ITag;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Runtime facade around the core classifier.  Modded signals are
 * isolated in {@link ModdedWeaponSignals}; unknown objects return
 * {@link WeaponClassification#NONE}.
 */
public final class WeaponClassifier {
    private static final ITag.INamedTag<Item> DENIED = ItemTags.func_199901_a("solslevelingsystem:denied");
    private static final ITag.INamedTag<Item> MELEE = ItemTags.func_199901_a("solslevelingsystem:melee");
    private static final ITag.INamedTag<Item> RANGED = ItemTags.func_199901_a("solslevelingsystem:ranged");
    private static final ITag.INamedTag<Item> HYBRID = ItemTags.func_199901_a("solslevelingsystem:hybrid");
    private static final ITag.INamedTag<Item> UNARMED = ItemTags.func_199901_a("solslevelingsystem:unarmed");
    /**
     * ClassValue computes each item class once and caches the result. The walk goes from the
     * concrete class up to, but not including, Object, and the first non-NONE signal wins, so a
     * subclass's signal beats its superclass's.
     */
    private static final ClassValue<WeaponClassification> CLASS_SIGNALS = new ClassValue<WeaponClassification>() {
        @Override
        protected WeaponClassification computeValue(Class<?> itemClass) {
            for (Class<?> current = itemClass; current != null && current != Object.class; current = current.getSuperclass()) {
                WeaponClassification signal = ModdedWeaponSignals.classifyClassName(current.getName());
                if (signal != WeaponClassification.NONE) {
                    return signal;
                }
            }
            return WeaponClassification.NONE;
        }
    };

    private WeaponClassifier() {
    }

    public static WeaponClassification classify(ItemStack stack) {
        // A null explicit value means the registered override is used.
        return classifyWithExplicit(stack, null);
    }

    /** Classifies the stack, using the supplied explicit override in place of the registered one when given. */
    public static WeaponClassification classifyWithExplicit(
            ItemStack stack,
            WeaponClassification explicitOverride) {
        // A null or empty stack counts as unarmed and returns before any registry or tag lookup.
        if (stack == null || stack.func_190926_b()) {
            return WeaponClassification.UNARMED;
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.func_77973_b());
        // A caller-supplied value replaces the registered override completely; the registry is not
        // consulted in that case.
        WeaponClassification explicit = explicitOverride != null
                ? explicitOverride
                : ClassificationOverrides.INSTANCE.get(itemId);
        // The denied tag applies only when neither source gives an explicit value, so an override
        // takes precedence over denial.
        if (explicit == null && stack.func_77973_b().func_206844_a(DENIED)) {
            explicit = WeaponClassification.EXCLUDED;
        }
        // Tag precedence is hybrid, then unarmed, then ranged, then melee. An item tagged both
        // ranged and melee, for example, resolves to RANGED.
        WeaponClassification tagged = stack.func_77973_b().func_206844_a(HYBRID)
                ? WeaponClassification.HYBRID
                : stack.func_77973_b().func_206844_a(UNARMED)
                ? WeaponClassification.UNARMED
                : stack.func_77973_b().func_206844_a(RANGED)
                ? WeaponClassification.RANGED
                : stack.func_77973_b().func_206844_a(MELEE)
                ? WeaponClassification.MELEE
                : WeaponClassification.NONE;
        WeaponClassification vanilla = automaticClassification(stack);

        // Fallback signal: the item grants an attack-damage modifier in the main hand.
        boolean mainHandAttackFallback = stack.func_111283_C(EquipmentSlotType.MAINHAND).keySet()
                .stream()
                .anyMatch(attribute -> attribute == Attributes.field_233823_f_);
        return ClassificationRules.resolve(explicit, tagged, vanilla, mainHandAttackFallback);
    }

    /**
     * Whether the stack is classified as ranged while being neither a
     * {@link net.minecraft.item.ShootableItem}, a trident, nor an item used
     * like a bow, crossbow or spear.
     */
    public static boolean isDirectRangedDamageCandidate(ItemStack stack) {
        // Uses the full classification, including overrides and tags, so a plain item configured
        // as RANGED can qualify.
        if (stack == null || stack.func_190926_b()
                || classify(stack) != WeaponClassification.RANGED) {
            return false;
        }
        Item item = stack.func_77973_b();
        if (item instanceof ShootableItem || item instanceof TridentItem) {
            return false;
        }
        // Items whose use action is bow, crossbow or spear are excluded even when they are not
        // ShootableItem or TridentItem.
        UseAction action = stack.func_77975_n();
        return action != UseAction.BOW
                && action != UseAction.CROSSBOW
                && action != UseAction.SPEAR;
    }

    /**
     * Checks run in this order: ShootableItem, TridentItem, class-name signal, use action, then
     * sword, axe or tool. So a SwordItem subclass whose class name yields RANGED from
     * classifyClassName is RANGED, because the signal is checked before the instanceof tests.
     */
    private static WeaponClassification automaticClassification(ItemStack stack) {
        Item item = stack.func_77973_b();
        if (item instanceof ShootableItem) {
            return WeaponClassification.RANGED;
        }
        if (item instanceof TridentItem) {
            return WeaponClassification.HYBRID;
        }
        WeaponClassification classSignal = CLASS_SIGNALS.get(item.getClass());
        if (classSignal != WeaponClassification.NONE) {
            return classSignal;
        }
        // Reached only when no class-name signal applied.
        UseAction action = stack.func_77975_n();
        if (action == UseAction.BOW || action == UseAction.CROSSBOW) {
            return WeaponClassification.RANGED;
        }
        if (action == UseAction.SPEAR) {
            return WeaponClassification.HYBRID;
        }
        if (item instanceof SwordItem || item instanceof AxeItem || item instanceof ToolItem) {
            return WeaponClassification.MELEE;
        }
        return WeaponClassification.NONE;
    }

    /**
     * Returns a mastery id, or null when the hit earns no mastery. For example, a HYBRID item
     * gives "range" on the projectile path and "weapon" otherwise, while an empty hand classifies
     * as UNARMED and gives "str" only off the projectile path.
     */
    public static String masteryFor(ItemStack stack, boolean projectilePath) {
        WeaponClassification classification = classify(stack);
        // EXCLUDED and NONE never earn mastery on either path.
        if (classification == WeaponClassification.EXCLUDED || classification == WeaponClassification.NONE) {
            return null;
        }
        if (projectilePath) {
            // On the projectile path, MELEE and UNARMED also give null.
            return classification == WeaponClassification.RANGED || classification == WeaponClassification.HYBRID
                    ? "solslevelingsystem:range"
                    : null;
        }
        if (classification == WeaponClassification.UNARMED) {
            return "solslevelingsystem:str";
        }
        // Only RANGED reaches the null branch here.
        return classification == WeaponClassification.MELEE || classification == WeaponClassification.HYBRID
                ? "solslevelingsystem:weapon"
                : null;
    }
}
