// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** The game's effects, registered under their vanilla ids. */
public class MobEffects {
    /**
     * The game's speed effect adds a movement speed modifier per level; this stub registers it,
     * like haste, slowness, mining fatigue and weakness, with no attribute modifiers.
     */
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48));
    public static final Holder<MobEffect> POISON = register("poison", new Hurting(MobEffectCategory.HARMFUL, 0x87A363, 25, false));
    public static final Holder<MobEffect> WITHER = register("wither", new Hurting(MobEffectCategory.HARMFUL, 0x736156, 40, true));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x202020));

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        effect.descriptionId = "effect.minecraft." + name;
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    /**
     * Poison and wither: one point of damage every (interval >> amplifier) ticks. Poison deals
     * magic damage and stops at 1 health; wither deals wither damage.
     */
    private static final class Hurting extends MobEffect {
        private final int interval;
        private final boolean wither;

        Hurting(MobEffectCategory category, int color, int interval, boolean wither) {
            super(category, color);
            this.interval = interval;
            this.wither = wither;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || remainingDuration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            if (wither) {
                entity.hurt(entity.damageSources().wither(), 1.0F);
            } else if (entity.getHealth() > 1.0F) {
                entity.hurt(entity.damageSources().magic(), 1.0F);
            }
            return true;
        }
    }
}
