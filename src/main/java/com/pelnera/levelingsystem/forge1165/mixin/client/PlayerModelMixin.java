/*
 * Runs at the end of the player model's animation setup and, while the client reports the entity
 * as meditating, sets a flag to false on four parts of the model. Two injectors target the same
 * method under two names, each with require = 0, and they share a group that demands exactly one
 * successful injection, so whichever name exists at runtime is used. Both delegate to
 * hideOuterLimbs, which holds the whole behaviour.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.pose.ClientMeditationState;

import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin<T extends LivingEntity> {
    @Inject(method = "setupAnim(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"), remap = false, require = 0)
    @Group(name = "solsLevelingHideMeditationOuterLimbs", min = 1, max = 1)
    private void solsLeveling$hideOfficialOuterLimbs(T entity, float limbSwing, float limbSwingAmount,
                                                     float ageInTicks, float netHeadYaw, float headPitch,
                                                     CallbackInfo callback) {
        hideOuterLimbs(entity);
    }

    @Inject(method = "func_225597_a_(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("TAIL"), remap = false, require = 0)
    @Group(name = "solsLevelingHideMeditationOuterLimbs", min = 1, max = 1)
    private void solsLeveling$hideSrgOuterLimbs(T entity, float limbSwing, float limbSwingAmount,
                                                float ageInTicks, float netHeadYaw, float headPitch,
                                                CallbackInfo callback) {
        hideOuterLimbs(entity);
    }

    private void hideOuterLimbs(T entity) {
        // A result of 0.0 or more from elapsedTicks is read as meditating; any negative result
        // leaves the model as the vanilla setup left it.
        boolean meditating = ClientMeditationState.elapsedTicks(entity.func_110124_au(), 0.0F) >= 0.0D;
        if (!meditating) {
            return;
        }

        // The cast goes through Object because the mixin class is not declared as a PlayerModel
        // subtype, while at runtime this is the target PlayerModel instance.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // These writes come after the vanilla setup body, because the injection point is TAIL, so
        // that body cannot overwrite them during the same call.
        model.field_178732_b.field_78806_j = false;
        model.field_178734_a.field_78806_j = false;
        model.field_178731_d.field_78806_j = false;
        model.field_178733_c.field_78806_j = false;
    }
}
