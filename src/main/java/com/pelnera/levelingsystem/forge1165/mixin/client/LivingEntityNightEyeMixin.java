/*
 * Makes hasEffect, or func_70644_a, answer true for Effects.field_76439_r on the local client
 * player while ClientNightEyeState is active, whether or not the effect is actually present.
 * Injected at HEAD and cancellable, it either short-circuits with true or leaves the call to run
 * normally. Its player and state conditions match GameRendererNightEyeMixin, so the effect check
 * and that mixin's scale override follow the same condition.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.potion.Effect;
import net.minecraft.potion.Effects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityNightEyeMixin {
    @Inject(
            method = "hasEffect",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingNightEyeGate",
            min = 1,
            max = 2
    )
    private void solsLeveling$officialNightEyeGate(
            Effect effect,
            CallbackInfoReturnable<Boolean> cir
    ) {
        apply(effect, cir);
    }

    @Inject(
            method = "func_70644_a",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingNightEyeGate",
            min = 1,
            max = 2
    )
    private void solsLeveling$srgNightEyeGate(
            Effect effect,
            CallbackInfoReturnable<Boolean> cir
    ) {
        apply(effect, cir);
    }

    private void apply(
            Effect effect,
            CallbackInfoReturnable<Boolean> cir
    ) {
        Object self = this;
        // If any of the four conditions fails, the target answers normally, so other effects,
        // other entities and the inactive state are unaffected. The effect comparison is by
        // reference against that one registered instance.
        if (effect != Effects.field_76439_r
                || !(self instanceof ClientPlayerEntity)
                || self != Minecraft.func_71410_x().field_71439_g
                || !ClientNightEyeState.isActive()) {
            return;
        }
        // Returning true here cancels the lookup, so the entity's real effect map is not consulted
        // for this query.
        cir.setReturnValue(true);
    }
}
