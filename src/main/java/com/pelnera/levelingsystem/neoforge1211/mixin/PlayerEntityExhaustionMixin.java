package com.pelnera.levelingsystem.neoforge1211.mixin;

import com.pelnera.levelingsystem.neoforge1211.event.DefensePassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.LimitBreakerHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Limit Breaker scale exhaustion on server players, routes the jump and sprint exhaustion
 * calls through the Dexterity passive, and lets the Defense passive cancel armor wear.
 */
@Mixin(Player.class)
public abstract class PlayerEntityExhaustionMixin {

    /**
     * Replaces the argument before the method body runs, so the body uses the scaled value.
     * Players that are not server players pass through unchanged.
     */
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float solsLeveling$limitCrashExhaustion(float exhaustion) {
        Object self = this;
        return self instanceof ServerPlayer serverPlayer
                ? LimitBreakerHandler.modifyExhaustion(serverPlayer, exhaustion)
                : exhaustion;
    }

    /**
     * Only this call inside jumpFromGround is replaced. The Dexterity handler then decides how
     * much jump exhaustion is applied.
     */
    @Redirect(method = "jumpFromGround", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;causeFoodExhaustion(F)V"))
    private void solsLeveling$jumpExhaustion(Player player, float exhaustion) {
        DexterityPassiveHandler.applyJumpExhaustion(player, exhaustion);
    }

    /**
     * ordinal 3 selects the fourth causeFoodExhaustion call inside checkMovementStatistics, the
     * one for sprinting on the ground; the Dexterity handler then decides how much is applied.
     */
    @Redirect(method = "checkMovementStatistics", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;causeFoodExhaustion(F)V", ordinal = 3))
    private void solsLeveling$movementExhaustion(Player player, float exhaustion) {
        DexterityPassiveHandler.applyMovementExhaustion(player, exhaustion);
    }

    @Inject(method = "hurtArmor", at = @At("HEAD"), cancellable = true)
    private void solsLeveling$temperedArmor(DamageSource source, float damage, CallbackInfo callback) {
        // When the handler returns true, vanilla armor damage is skipped for this hit.
        if (DefensePassiveHandler.hurtArmor((Player) (Object) this, source, damage)) {
            callback.cancel();
        }
    }
}
