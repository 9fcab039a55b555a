/*
 * Redirects the first effect check inside the light texture update so that it reports true when
 * the player really has the queried effect, and also for one specific Effects constant while
 * ClientNightEyeState is active. Both redirects target the same call under two method names and
 * delegate to apply. The shared group requires at least one of them to bind.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientNightEyeState;

import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.potion.Effect;
import net.minecraft.potion.Effects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes the first effect check in the light texture update also report Night Vision
 * while {@link ClientNightEyeState#isActive()} is true, without installing a real effect.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureNightEyeMixin {

    /** Official mapping target: the ordinal-0 {@code hasEffect} call in updateLightTexture. */
    @Redirect(
            method = "updateLightTexture",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/entity/player/ClientPlayerEntity;hasEffect(Lnet/minecraft/potion/Effect;)Z",
                    ordinal = 0
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingNightEyeGate", min = 1, max = 2)
    private boolean solsLeveling$officialNightEyeGate(ClientPlayerEntity player, Effect effect) {
        // With require = 0, this redirect may silently fail to bind, and the group minimum of one
        // catches the case where neither variant binds.
        return apply(player, effect);
    }

    /** SRG mapping target for the Forge runtime. */
    @Redirect(
            method = "func_205106_a",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/entity/player/ClientPlayerEntity;func_70644_a(Lnet/minecraft/potion/Effect;)Z",
                    ordinal = 0,
                    remap = false
            ),
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingNightEyeGate", min = 1, max = 2)
    private boolean solsLeveling$srgNightEyeGate(ClientPlayerEntity player, Effect effect) {
        return apply(player, effect);
    }

    private static boolean apply(ClientPlayerEntity player, Effect effect) {
        // The player's real check runs first, so a present effect is still reported. The state
        // flag only adds true for that one constant; any other effect passes through unchanged.
        return player.func_70644_a(effect)
                || (effect == Effects.field_76439_r && ClientNightEyeState.isActive());
    }
}
