/*
 * Gives FatefulStrikeHandler a veto over the onLivingHurt listener of
 * com.solsrelic.handler.CritDamageHandler. @Pseudo together with require = 0 lets this mixin load
 * without error even when that class is absent.
 */
package com.pelnera.levelingsystem.forge1165.mixin;

import com.pelnera.levelingsystem.forge1165.event.FatefulStrikeHandler;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.solsrelic.handler.CritDamageHandler", remap = false)
public abstract class RelicCritFatefulStrikeMixin {
    @Inject(
            method = "onLivingHurt",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void solsleveling$resolveOneCritical(
            LivingHurtEvent event,
            CallbackInfo callbackInfo
    ) {
        // When suppressRelicCritical returns true for this hurt event, the listener's body is
        // skipped for that event; otherwise it runs normally.
        if (FatefulStrikeHandler.suppressRelicCritical(event)) {
            callbackInfo.cancel();
        }
    }
}
