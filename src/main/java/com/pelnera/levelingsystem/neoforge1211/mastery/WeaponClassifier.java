/*
 * Decides a stack's WeaponClassification and derives mastery ids from it. classifyWithExplicit
 * gathers four inputs and hands them to ClassificationRules.resolve, which makes the final
 * decision. The inputs are an explicit value (a supplied value, a JSON override, or EXCLUDED from
 * the denied tag), a value from the mod's item tags, an automatic guess from item type, class-name
 * signals and use animation, and whether the stack has a main-hand attack damage modifier.
 * Class-name signals are computed once per item class and cached. masteryFor and
 * isDirectRangedDamageCandidate both build on classify.
 */
package com.pelnera.levelingsystem.neoforge1211.mastery;

import com.pelnera.levelingsystem.core.mastery.ClassificationRules;
import com.pelnera.levelingsystem.core.mastery.ModdedWeaponSignals;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;

/** Central resolver: explicit overrides, then tags, then automatic item heuristics. */
public final class WeaponClassifier {

    /**
     * Builds an item tag key in the solslevelingsystem namespace; for example, tag("melee") refers
     * to solslevelingsystem:melee.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path));
    }

    private static final TagKey<Item> DENIED = tag("denied");
    private static final TagKey<Item> MELEE = tag("melee");
    private static final TagKey<Item> RANGED = tag("ranged");
    private static final TagKey<Item> HYBRID = tag("hybrid");
    private static final TagKey<Item> UNARMED = tag("unarmed");

    /**
     * ClassValue computes once per item class and caches the result. The walk goes from the
     * concrete class up through its superclasses, stopping before Object, and the first non-NONE
     * signal wins, so the most specific class decides.
     */
    private static final ClassValue<WeaponClassification> CLASS_SIGNALS = new ClassValue<>() {
        @Override protected WeaponClassification computeValue(Class<?> itemClass) {
            for (Class<?> current = itemClass;
                 current != null && current != Object.class;
                 current = current.getSuperclass()) {
                WeaponClassification signal = ModdedWeaponSignals.classifyClassName(current.getName());
                if (signal != WeaponClassification.NONE) {
                    return signal;
                }
            }
            return WeaponClassification.NONE;
        }
    };

    private WeaponClassifier() {}

    public static WeaponClassification classify(ItemStack stack) {
        return classifyWithExplicit(stack, null);
    }

    /** A non-null suppliedExplicit takes the place of the override lookup. */
    public static WeaponClassification classifyWithExplicit(ItemStack stack, WeaponClassification suppliedExplicit) {
        // A null or empty stack counts as an empty hand, which is UNARMED.
        if (stack == null || stack.isEmpty()) {
            return WeaponClassification.UNARMED;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A supplied value replaces the override lookup entirely, so it also beats the denied tag
        // below.
        WeaponClassification explicit = suppliedExplicit == null
                ? ClassificationOverrides.INSTANCE.get(itemId) : suppliedExplicit;
        // The denied tag only applies when there is no override or supplied value.
        if (explicit == null && stack.is(DENIED)) {
            explicit = WeaponClassification.EXCLUDED;
        }

        // When an item carries several tags, the first match wins in the order hybrid, unarmed,
        // ranged, melee.
        WeaponClassification tagValue = stack.is(HYBRID) ? WeaponClassification.HYBRID
                : stack.is(UNARMED) ? WeaponClassification.UNARMED
                : stack.is(RANGED) ? WeaponClassification.RANGED
                : stack.is(MELEE) ? WeaponClassification.MELEE : WeaponClassification.NONE;

        Item item = stack.getItem();
        WeaponClassification automatic = automaticClassification(stack);
        // True when any main-hand modifier targets attack damage; this is passed to resolve as a
        // fallback signal for items the other checks miss.
        boolean attackFallback = stack.getAttributeModifiers().modifiers().stream().anyMatch(entry -> {
            return entry.slot() == EquipmentSlotGroup.MAINHAND
                    && entry.attribute().is(Attributes.ATTACK_DAMAGE);
        });
        return ClassificationRules.resolve(explicit, tagValue, automatic, attackFallback);
    }

    /** True for ranged items that deal damage directly instead of through a bow, crossbow or spear use. */
    public static boolean isDirectRangedDamageCandidate(ItemStack stack) {
        // Uses classify, so JSON overrides and tags can make an item RANGED here.
        if (stack == null || stack.isEmpty() || classify(stack) != WeaponClassification.RANGED) {
            return false;
        }
        Item item = stack.getItem();
        // Bows, crossbows and tridents are excluded even when classified RANGED, because their
        // damage comes from projectiles they launch.
        if (item instanceof ProjectileWeaponItem || item instanceof TridentItem) {
            return false;
        }
        UseAnim action = stack.getUseAnimation();
        return action != UseAnim.BOW && action != UseAnim.CROSSBOW && action != UseAnim.SPEAR;
    }

    /**
     * The checks run in a fixed order: projectile weapon gives RANGED, trident gives HYBRID, then
     * a cached class-name signal, then a bow or crossbow animation gives RANGED and a spear
     * animation gives HYBRID, and finally sword, axe or digger gives MELEE, with NONE as the
     * default.
     */
    private static WeaponClassification automaticClassification(ItemStack stack) {
        Item item = stack.getItem();
        if (item instanceof ProjectileWeaponItem) {
            return WeaponClassification.RANGED;
        }
        if (item instanceof TridentItem) {
            return WeaponClassification.HYBRID;
        }
        WeaponClassification classSignal = CLASS_SIGNALS.get(item.getClass());
        if (classSignal != WeaponClassification.NONE) {
            return classSignal;
        }
        UseAnim action = stack.getUseAnimation();
        if (action == UseAnim.BOW || action == UseAnim.CROSSBOW) {
            return WeaponClassification.RANGED;
        }
        if (action == UseAnim.SPEAR) {
            return WeaponClassification.HYBRID;
        }
        return item instanceof SwordItem || item instanceof AxeItem || item instanceof DiggerItem
                ? WeaponClassification.MELEE : WeaponClassification.NONE;
    }

    /**
     * A HYBRID trident maps to the range mastery on the projectile path and to the weapon mastery
     * otherwise. A RANGED item on the non-projectile path maps to null, as do EXCLUDED and NONE on
     * either path. UNARMED maps to the str mastery only on the non-projectile path.
     */
    public static String masteryFor(ItemStack stack, boolean projectilePath) {
        WeaponClassification classification = classify(stack);
        if (classification == WeaponClassification.EXCLUDED || classification == WeaponClassification.NONE) {
            return null;
        }
        if (projectilePath) {
            return classification == WeaponClassification.RANGED || classification == WeaponClassification.HYBRID
                    ? "solslevelingsystem:range" : null;
        }
        if (classification == WeaponClassification.UNARMED) {
            return "solslevelingsystem:str";
        }
        return classification == WeaponClassification.MELEE || classification == WeaponClassification.HYBRID
                ? "solslevelingsystem:weapon" : null;
    }
}
