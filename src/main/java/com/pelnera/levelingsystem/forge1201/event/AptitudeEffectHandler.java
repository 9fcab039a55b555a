/*
 * Adds a bonus on top of positive vanilla experience gains for server players, based on the
 * scholar-experience value computed from their aptitude allocation. It also exposes the
 * computation of that allocation's effects for use by other code.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.stats.AptitudeEffects;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AptitudeEffectHandler {
    private AptitudeEffectHandler() {}

    /**
     * Lowest priority, so the bonus is based on the amount after other listeners have changed or
     * cancelled it. Zero and negative changes are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onVanillaExperience(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()
                || event.getAmount() <= 0) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            AptitudeEffects effects = effects(data);
            // Converts the rate to millionths and clamps it to 0..1,000,000. For example, 0.15
            // becomes 150,000.
            int rateMillionths = (int) Math.max(0, Math.min(1_000_000,
                    Math.round(effects.getScholarExperience() * 1_000_000D)));
            int bonus = data.applyScholarBonus(event.getAmount(), rateMillionths);
            if (bonus > 0) {
                // Adding in long avoids int overflow, and the result is clamped to
                // Integer.MAX_VALUE.
                long total = (long) event.getAmount() + bonus;
                event.setAmount((int) Math.min(Integer.MAX_VALUE, total));
            }
        });
    }

    public static AptitudeEffects effects(PlayerProgressData data) {
        // The raw allocation is limited by the configured aptitude cap and by the player's earned
        // entitlement before its effects are calculated.
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return AptitudeEffects.calculate(allocation);
    }
}
