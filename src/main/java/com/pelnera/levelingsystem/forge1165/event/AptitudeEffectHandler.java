/*
 * Raises vanilla experience gains on the server by a Scholar bonus derived from the player's
 * effective aptitude allocation. The handler turns the calculated bonus rate into millionths, lets
 * the player data compute the bonus amount, and writes the enlarged total back into the event.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AptitudeEffectHandler {
    private AptitudeEffectHandler() {
    }

    /**
     * Runs at LOWEST priority so that it sees the amount left after other listeners have changed
     * it, and returns early if the event was canceled or the amount is zero or below.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onVanillaExperience(PlayerXpEvent.XpChange event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity) || event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            AptitudeEffects effects = effects(data);
            // Clamped to 0..1,000,000 millionths. For example, a rate of 0.15 becomes 150000, and
            // 1.4 is capped at 1000000.
            int rateMillionths = (int) Math.max(0, Math.min(1_000_000L,
                    Math.round(effects.getScholarExperience() * 1_000_000.0D)));
            int bonusAmount = data.applyScholarBonus(event.getAmount(), rateMillionths);
            if (bonusAmount > 0) {
                // The sum is done in long and capped at Integer.MAX_VALUE so that a large bonus
                // cannot wrap to a negative amount.
                long total = event.getAmount() + (long) bonusAmount;
                event.setAmount((int) Math.min(Integer.MAX_VALUE, total));
            }
        });
    }

    /**
     * Uses the allocation as limited by the configured aptitude cap and the earned entitlement,
     * not the raw allocation the player chose.
     */
    public static AptitudeEffects effects(PlayerProgressData data) {
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return AptitudeEffects.calculate(allocation);
    }
}
