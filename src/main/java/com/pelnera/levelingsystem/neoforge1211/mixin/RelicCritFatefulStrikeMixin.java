package com.pelnera.levelingsystem.neoforge1211.mixin;

import com.pelnera.levelingsystem.neoforge1211.event.FatefulStrikeHandler;

import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Optional hook into Sol's Relic crit handler; skips its critical handling when the
 * Fateful Strike handler asks to suppress it. Does nothing if the class is absent.
 */
@Pseudo
@Mixin(targets = "com.solsrelic.handler.CritDamageHandler", remap = false)
public abstract class RelicCritFatefulStrikeMixin {

    @Inject(method = "onLivingHurt",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private void solsleveling$resolveOneCritical(LivingIncomingDamageEvent event, CallbackInfo callback) {
        if (FatefulStrikeHandler.suppressRelicCritical(event)) {
            callback.cancel();
        }
    }
}
