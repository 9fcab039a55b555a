// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** A kind of item: stack size, durability, use animation and the attribute modifiers it gives when held or worn. */
public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private final UseAnim useAnimation;
    private final int useDuration;
    private final ItemAttributeModifiers attributeModifiers;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.useAnimation = properties.useAnimation;
        this.useDuration = properties.useDuration;
        this.attributeModifiers = properties.attributeModifiers;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return useAnimation;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return useDuration;
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return attributeModifiers;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private UseAnim useAnimation = UseAnim.NONE;
        private int useDuration;
        private ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** A damageable item stacks to one. */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers attributeModifiers) {
            this.attributeModifiers = attributeModifiers;
            return this;
        }

        /** The stand-in's way to make an item usable over time (food, potions, shields). */
        public Properties useAnimation(UseAnim animation, int durationTicks) {
            this.useAnimation = animation;
            this.useDuration = durationTicks;
            return this;
        }
    }
}
