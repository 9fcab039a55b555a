/*
 * Routes player food exhaustion through the leveling handlers at three points. Every amount passed
 * to causeFoodExhaustion or func_71020_j is rewritten at HEAD by LimitBreakerHandler, but this
 * happens only when the player is a ServerPlayerEntity. The exhaustion call made from the jump
 * method, and the fourth such call in the movement-statistics method, are replaced outright by
 * calls into DexterityPassiveHandler, which receives the player and the original amount. Each hook
 * exists under a readable name and a func_ name with remap off. Each group accepts one or both of
 * its pair, but fails if neither matches.
 */
package com.pelnera.levelingsystem.forge1165.mixin;

import com.pelnera.levelingsystem.forge1165.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.forge1165.event.LimitBreakerHandler;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntityExhaustionMixin {
    @ModifyVariable(
            method = "causeFoodExhaustion",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingLimitCrashExhaustion",
            min = 1,
            max = 2
    )
    private float solsLeveling$officialLimitCrashExhaustion(float exhaustion) {
        // Going through Object lets the instanceof test against ServerPlayerEntity compile, since
        // the mixin class itself is unrelated to that type. Any other player falls to the second
        // branch and keeps its amount unchanged.
        Object self = this;
        return self instanceof ServerPlayerEntity
                ? LimitBreakerHandler.modifyExhaustion(
                        (ServerPlayerEntity) self,
                        exhaustion
                )
                : exhaustion;
    }

    @ModifyVariable(
            method = "func_71020_j",
            at = @At("HEAD"),
            argsOnly = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingLimitCrashExhaustion",
            min = 1,
            max = 2
    )
    private float solsLeveling$srgLimitCrashExhaustion(float exhaustion) {
        // Same rewrite as the readable variant, matched by the func_71020_j name; argsOnly
        // restricts the float match to the method's parameter.
        Object self = this;
        return self instanceof ServerPlayerEntity
                ? LimitBreakerHandler.modifyExhaustion(
                        (ServerPlayerEntity) self,
                        exhaustion
                )
                : exhaustion;
    }

    /**
     * A redirect removes the original call. Exhaustion from jumping reaches the player only if
     * applyJumpExhaustion applies it, and then in whatever amount that handler chooses.
     */
    @Redirect(
            method = "jumpFromGround",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerEntity;causeFoodExhaustion(F)V"
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingDexJumpExhaustion", min = 1, max = 2)
    private void solsLeveling$officialJumpExhaustion(
            PlayerEntity player,
            float exhaustion
    ) {
        DexterityPassiveHandler.applyJumpExhaustion(player, exhaustion);
    }

    @Redirect(
            method = "func_70664_aZ",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerEntity;func_71020_j(F)V"
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingDexJumpExhaustion", min = 1, max = 2)
    private void solsLeveling$srgJumpExhaustion(
            PlayerEntity player,
            float exhaustion
    ) {
        DexterityPassiveHandler.applyJumpExhaustion(player, exhaustion);
    }

    /**
     * ordinal = 3 selects the fourth causeFoodExhaustion call inside this method, counted in
     * bytecode order. Only that call is handed to applyMovementExhaustion; the other calls in the
     * method keep their normal behaviour.
     */
    @Redirect(
            method = "checkMovementStatistics",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerEntity;causeFoodExhaustion(F)V",
                    ordinal = 3
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingDexSprintExhaustion", min = 1, max = 2)
    private void solsLeveling$officialMovementExhaustion(
            PlayerEntity player,
            float exhaustion
    ) {
        DexterityPassiveHandler.applyMovementExhaustion(player, exhaustion);
    }

    /**
     * Targets the same fourth call, this time matched by the func_71020_j name inside
     * func_71000_j.
     */
    @Redirect(
            method = "func_71000_j",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerEntity;func_71020_j(F)V",
                    ordinal = 3
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingDexSprintExhaustion", min = 1, max = 2)
    private void solsLeveling$srgMovementExhaustion(
            PlayerEntity player,
            float exhaustion
    ) {
        DexterityPassiveHandler.applyMovementExhaustion(player, exhaustion);
    }
}
