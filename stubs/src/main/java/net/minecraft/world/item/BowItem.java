// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    /** Draw power after the given ticks of use: rises from 0 to 1 over one second (20 ticks). */
    public static float getPowerForTime(int ticks) {
        float seconds = ticks / 20.0F;
        float power = (seconds * seconds + seconds * 2.0F) / 3.0F;
        return Math.min(power, 1.0F);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
