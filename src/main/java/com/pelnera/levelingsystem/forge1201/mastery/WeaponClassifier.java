/*
 * Assigns a WeaponClassification to an item stack by gathering four signals and handing them to
 * ClassificationRules.resolve. Those signals are an explicit value (supplied, or taken from
 * ClassificationOverrides, or EXCLUDED for the denied tag), the first matching mod item tag, an
 * automatic guess from item type, class names and use animation, and whether the main-hand
 * modifiers include Attributes.f_22281_. masteryFor maps the result to a mastery id, and
 * isDirectRangedDamageCandidate picks out ranged items that do not launch projectiles.
 */
package com.pelnera.levelingsystem.forge1201.mastery;

import com.pelnera.levelingsystem.core.mastery.ClassificationRules;
import com.pelnera.levelingsystem.core.mastery.ModdedWeaponSignals;
import com.pelnera.levelingsystem.core.mastery.WeaponClassification;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponClassifier {
    private static final TagKey<Item> DENIED = tag("denied");
    private static final TagKey<Item> MELEE = tag("melee");
    private static final TagKey<Item> RANGED = tag("ranged");
    private static final TagKey<Item> HYBRID = tag("hybrid");
    private static final TagKey<Item> UNARMED = tag("unarmed");

    /**
     * Each tag lives in the solslevelingsystem namespace, so datapacks steer classification
     * through tags such as solslevelingsystem:melee.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("solslevelingsystem", path));
    }

    private WeaponClassifier() {}

    public static WeaponClassification classify(ItemStack stack) {
        return classifyWithExplicit(stack, null);
    }

    /**
     * Classifies using the supplied explicit classification, or the active
     * overrides when none is supplied.
     */
    public static WeaponClassification classifyWithExplicit(
            ItemStack stack, WeaponClassification suppliedExplicit) {
        // A null or empty stack counts as bare hands and is classified UNARMED without consulting
        // any signal.
        if (stack == null || stack.m_41619_()) return WeaponClassification.UNARMED;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A supplied value replaces the override lookup entirely rather than being combined with
        // it.
        WeaponClassification explicit = suppliedExplicit == null
            ? ClassificationOverrides.INSTANCE.get(itemId) : suppliedExplicit;
        // The denied tag applies only when no explicit value exists, so an override outranks it.
        if (explicit == null && stack.m_204117_(DENIED)) explicit = WeaponClassification.EXCLUDED;
        // When several tags match, precedence is HYBRID, UNARMED, RANGED, then MELEE; an item
        // tagged both ranged and melee yields RANGED.
        WeaponClassification tag = stack.m_204117_(HYBRID) ? WeaponClassification.HYBRID
            : stack.m_204117_(UNARMED) ? WeaponClassification.UNARMED
            : stack.m_204117_(RANGED) ? WeaponClassification.RANGED
            : stack.m_204117_(MELEE) ? WeaponClassification.MELEE : WeaponClassification.NONE;

        var item = stack.m_41720_();
        WeaponClassification automatic = automaticClassification(stack);

        // Attribute keys are compared by reference, which holds because registered attributes are
        // single instances.
        boolean attackFallback = stack.m_41638_(EquipmentSlot.MAINHAND).keySet().stream()
            .anyMatch(a -> a == Attributes.f_22281_);
        return ClassificationRules.resolve(explicit, tag, automatic, attackFallback);
    }

    /**
     * Computed once per item class and cached. The walk goes from the class up its superclasses,
     * stopping before Object, and the first class name that ModdedWeaponSignals recognises wins,
     * so a subclass match beats its parent's.
     */
    private static final ClassValue<WeaponClassification> CLASS_SIGNALS =
        new ClassValue<>() {
            @Override
            protected WeaponClassification computeValue(Class<?> type) {
                for (var current = type; current != null && current != Object.class;
                     current = current.getSuperclass()) {
                    WeaponClassification signal = ModdedWeaponSignals.classifyClassName(current.getName());
                    if (signal != WeaponClassification.NONE) return signal;
                }
                return WeaponClassification.NONE;
            }
        };

    /**
     * True for ranged items that are neither projectile launchers, tridents,
     * nor used with a bow, crossbow or spear animation.
     */
    public static boolean isDirectRangedDamageCandidate(ItemStack stack) {
        // Only items that classify as RANGED qualify; HYBRID and every other result return false.
        if (stack == null || stack.m_41619_() || classify(stack) != WeaponClassification.RANGED) return false;
        var item = stack.m_41720_();
        if (item instanceof ProjectileWeaponItem) return false;
        if (item instanceof TridentItem) return false;
        UseAnim action = stack.m_41780_();
        return action != UseAnim.BOW && action != UseAnim.CROSSBOW
            && action != UseAnim.SPEAR;
    }

    private static WeaponClassification automaticClassification(ItemStack stack) {
        var item = stack.m_41720_();
        // Checks run in a fixed order: launcher type, trident, class-name signal, use animation,
        // then the sword, axe and digger types. A sword subclass whose name signals RANGED
        // therefore comes out RANGED.
        if (item instanceof ProjectileWeaponItem) return WeaponClassification.RANGED;
        if (item instanceof TridentItem) return WeaponClassification.HYBRID;
        WeaponClassification classSignal = CLASS_SIGNALS.get(item.getClass());
        if (classSignal != WeaponClassification.NONE) return classSignal;
        UseAnim action = stack.m_41780_();
        if (action == UseAnim.BOW || action == UseAnim.CROSSBOW)
            return WeaponClassification.RANGED;
        if (action == UseAnim.SPEAR) return WeaponClassification.HYBRID;
        return item instanceof SwordItem || item instanceof AxeItem
            || item instanceof DiggerItem
            ? WeaponClassification.MELEE : WeaponClassification.NONE;
    }

    public static String masteryFor(ItemStack stack, boolean projectilePath) {
        WeaponClassification classification = classify(stack);
        // EXCLUDED and NONE earn no mastery on either path.
        if (classification == WeaponClassification.EXCLUDED
            || classification == WeaponClassification.NONE) return null;
        // On the projectile path only RANGED and HYBRID count, so a trident (HYBRID) thrown earns
        // range mastery.
        if (projectilePath) {
            return classification == WeaponClassification.RANGED
                    || classification == WeaponClassification.HYBRID
                    ? "solslevelingsystem:range" : null;
        }
        // Off the projectile path, UNARMED earns str, while MELEE and HYBRID earn weapon; RANGED
        // gets null here, so a bow used in melee earns nothing.
        if (classification == WeaponClassification.UNARMED) return "solslevelingsystem:str";
        return classification == WeaponClassification.MELEE
                || classification == WeaponClassification.HYBRID
            ? "solslevelingsystem:weapon" : null;
    }
}
