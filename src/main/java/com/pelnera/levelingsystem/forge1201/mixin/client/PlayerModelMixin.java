/*
 * After PlayerModel.setupAnim finishes, sets f_104207_ to false on the parts f_103375_, f_103374_,
 * f_103377_ and f_103376_ for any entity that ClientMeditationState reports as meditating. Other
 * entities are left unchanged.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

import com.pelnera.levelingsystem.client.pose.ClientMeditationState;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin<T extends LivingEntity> {

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void solsLeveling$hideOuterLimbsAfterSetup(
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback
    ) {
        hideOuterLimbs(entity);
    }

    private void hideOuterLimbs(T entity) {
        // Only the sign of elapsedTicks matters here, so a partial tick of 0 is enough. A value of
        // 0 or more counts as meditating, matching the negative check in BipedModelMixin. Unlike
        // that mixin, there is no Player check.
        boolean meditating = ClientMeditationState.elapsedTicks(entity.m_20148_(), 0.0F) >= 0.0D;
        if (!meditating) {
            return;
        }

        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        model.f_103375_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;

        model.f_103377_.f_104207_ = false;
        model.f_103376_.f_104207_ = false;
    }
}
