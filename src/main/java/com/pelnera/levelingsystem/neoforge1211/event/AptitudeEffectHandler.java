/*
 * Boosts vanilla experience gains for server players according to their aptitude allocation. When
 * vanilla XP is about to change, the handler looks up the player's progress data, turns the
 * scholar effect into a rate in millionths, and adds the bonus returned by the data object to the
 * event amount.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public final class AptitudeEffectHandler {
    private AptitudeEffectHandler() {
    }

    /**
     * LOWEST priority lets the handler run after other listeners, so it sees their final amount
     * and respects their cancellation.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onVanillaExperience(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer) || event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            AptitudeEffects effects = effects(data);
            // A rate of 0.15 becomes 150000. The result is clamped to 0 through 1,000,000, so
            // negative rates give 0 and rates above 1.0 stop at 1,000,000.
            int rateMillionths = (int) Math.max(0L, Math.min(1_000_000L,
                    Math.round(effects.getScholarExperience() * 1_000_000.0)));
            int bonus = data.applyScholarBonus(event.getAmount(), rateMillionths);
            if (bonus > 0) {
                // The sum is done in long and capped at Integer.MAX_VALUE, so a large bonus cannot
                // wrap into a negative amount.
                long total = (long) event.getAmount() + bonus;
                event.setAmount((int) Math.min(Integer.MAX_VALUE, total));
            }
        });
    }

    /**
     * Passes the stored allocation, the configured cap and the earned entitlement to
     * AptitudeEffectCalculate's input; other code can call this to get the same effects used here.
     */
    public static AptitudeEffects effects(PlayerProgressData data) {
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return AptitudeEffects.calculate(allocation);
    }
}
