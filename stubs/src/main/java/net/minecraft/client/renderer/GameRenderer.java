// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.renderer;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class GameRenderer {
    /** How strongly night vision brightens the view: full while the effect is on, none otherwise. */
    public static float getNightVisionScale(LivingEntity entity, float partialTicks) {
        return entity.hasEffect(MobEffects.NIGHT_VISION) ? 1.0F : 0.0F;
    }
}
