// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/** A status effect: its category and name, and what one tick of it does. */
public class MobEffect {
    private final MobEffectCategory category;
    String descriptionId = "effect.unnamed";

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** Effects that act once, when added, instead of over a duration. */
    public boolean isInstantenous() {
        return false;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** Whether the effect acts on this tick; plain effects act only through attributes or checks. */
    public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) {
        return false;
    }

    /** One tick of the effect on the entity; false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }
}
