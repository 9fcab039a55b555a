// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    /** Component holding the loaded projectiles (a List of ItemStack). */
    public static final String CHARGED_PROJECTILES = "minecraft:charged_projectiles";

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        return stack.get(CHARGED_PROJECTILES) instanceof List<?> list && !list.isEmpty();
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    /** Loading takes 25 ticks. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 25;
    }
}
