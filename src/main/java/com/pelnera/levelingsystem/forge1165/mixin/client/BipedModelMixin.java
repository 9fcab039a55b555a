/*
 * Poses biped models into a seated, breathing meditation for players whom ClientMeditationState
 * reports with a non-negative elapsed time. After the model's own setupAnim or func_225597_a_
 * finishes, applyMeditation saves six position and rotation floats from each of five parts. It
 * then blends those parts toward fixed targets by the sitting progress from MeditationTimeline and
 * sets a flag. At the head of the next call, the saved values are written back and the flag is
 * cleared, so each call starts from the model's own pose rather than the blended one. The saved
 * state lives on the model instance, so it is shared by every entity drawn with that model.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.pose.ClientMeditationState;
import com.pelnera.levelingsystem.client.pose.MeditationTimeline;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BipedModel.class)
public abstract class BipedModelMixin<T extends LivingEntity> {
    /**
     * Guards the restore step. The pose arrays start zeroed, so they must never be written back
     * before a capture has filled them.
     */
    @Unique private boolean solsLeveling$meditationPoseApplied;
    /**
     * In each array, indices 0 to 2 hold the fields that pose() drives toward x, y and z, and
     * indices 3 to 5 hold those it drives toward xRot, yRot and zRot.
     */
    @Unique private final float[] solsLeveling$headPose = new float[6];
    @Unique private final float[] solsLeveling$hatPose = new float[6];
    @Unique private final float[] solsLeveling$bodyPose = new float[6];
    @Unique private final float[] solsLeveling$rightArmPose = new float[6];
    @Unique private final float[] solsLeveling$leftArmPose = new float[6];

    @Inject(
            method = "setupAnim(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingRestoreMeditationPose",
            min = 1,
            max = 1
    )
    private void solsLeveling$restoreOfficialMeditationPose(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    ) {
        // Runs before the model computes its pose, so the previous call's meditation offsets are
        // undone first. Any field that the model's own setup does not overwrite is then back at
        // its pre-blend value, and a different entity drawn next with this model does not inherit
        // them.
        solsLeveling$restorePoseIfNeeded();
    }

    @Inject(
            method = "func_225597_a_(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingRestoreMeditationPose",
            min = 1,
            max = 1
    )
    private void solsLeveling$restoreSrgMeditationPose(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    ) {
        solsLeveling$restorePoseIfNeeded();
    }

    @Inject(
            method = "setupAnim(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingMeditationPose",
            min = 1,
            max = 1
    )
    private void solsLeveling$applyOfficialMeditation(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    ) {
        // TAIL runs after the model's own animation, so the blend starts from the freshly computed
        // pose and overrides it.
        applyMeditation(entity, ageInTicks);
    }

    @Inject(
            method = "func_225597_a_(Lnet/minecraft/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingMeditationPose",
            min = 1,
            max = 1
    )
    private void solsLeveling$applySrgMeditation(
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callbackInfo
    ) {
        applyMeditation(entity, ageInTicks);
    }

    private void applyMeditation(T entity, float ageInTicks) {
        // Entities that are not players leave the model untouched and the flag unset, so the next
        // HEAD restores nothing.
        if (!(entity instanceof PlayerEntity)) {
            return;
        }

        // partialTicks is ageInTicks minus entity.field_70173_aa, passed through
        // MathHelper.func_76131_a with bounds 0 and 1. For example, 105.4 and 105 give 0.4, which
        // lies inside those bounds.
        float partialTicks = MathHelper.func_76131_a(
                ageInTicks - (float) entity.field_70173_aa,
                0.0F,
                1.0F
        );
        // The elapsed time is looked up by the entity's func_110124_au() value and blended with
        // partialTicks, so the animation advances smoothly between ticks.
        double elapsed = ClientMeditationState.elapsedTicks(
                entity.func_110124_au(),
                partialTicks
        );
        // A negative elapsed value exits before any capture, leaving the model's pose and the flag
        // as they are.
        if (elapsed < 0.0) {
            return;
        }

        BipedModel<T> model = (BipedModel<T>) (Object) this;
        float sit = (float) MeditationTimeline.sittingProgress(elapsed);
        float breath = (float) MeditationTimeline.breathingWave(elapsed);
        // The capture must come before apply, so the saved copy is the unblended pose that the
        // next HEAD injection writes back.
        solsLeveling$capturePose(model);
        apply(model, sit, breath);
        solsLeveling$meditationPoseApplied = true;
    }

    @Unique
    private void solsLeveling$capturePose(BipedModel<T> model) {
        solsLeveling$capture(model.field_78116_c, solsLeveling$headPose);
        solsLeveling$capture(model.field_178720_f, solsLeveling$hatPose);
        solsLeveling$capture(model.field_78115_e, solsLeveling$bodyPose);
        solsLeveling$capture(model.field_178723_h, solsLeveling$rightArmPose);
        solsLeveling$capture(model.field_178724_i, solsLeveling$leftArmPose);
    }

    @Unique
    private void solsLeveling$restorePoseIfNeeded() {
        if (!solsLeveling$meditationPoseApplied) {
            return;
        }
        BipedModel<T> model = (BipedModel<T>) (Object) this;
        solsLeveling$restore(model.field_78116_c, solsLeveling$headPose);
        solsLeveling$restore(model.field_178720_f, solsLeveling$hatPose);
        solsLeveling$restore(model.field_78115_e, solsLeveling$bodyPose);
        solsLeveling$restore(model.field_178723_h, solsLeveling$rightArmPose);
        solsLeveling$restore(model.field_178724_i, solsLeveling$leftArmPose);
        solsLeveling$meditationPoseApplied = false;
    }

    @Unique
    private static void solsLeveling$capture(ModelRenderer part, float[] pose) {
        pose[0] = part.field_78800_c;
        pose[1] = part.field_78797_d;
        pose[2] = part.field_78798_e;
        pose[3] = part.field_78795_f;
        pose[4] = part.field_78796_g;
        pose[5] = part.field_78808_h;
    }

    @Unique
    private static void solsLeveling$restore(ModelRenderer part, float[] pose) {
        part.field_78800_c = pose[0];
        part.field_78797_d = pose[1];
        part.field_78798_e = pose[2];
        part.field_78795_f = pose[3];
        part.field_78796_g = pose[4];
        part.field_78808_h = pose[5];
    }

    private static <T extends LivingEntity> void apply(
            BipedModel<T> model,
            float sit,
            float breath
    ) {
        // Breathing scales with sitting progress. With breath 1.0 and sit 0.5, verticalBreath is
        // 0.06 and rotationBreath is 0.006; at sit 0 both are 0, so breathing fades in as the
        // player sits.
        float verticalBreath = breath * 0.12F * sit;
        float rotationBreath = breath * 0.012F * sit;
        // These model values and the four parts' field_78806_j flags are set outright rather than
        // blended, so they take effect even at sit 0. They are not among the fields that
        // solsLeveling$restore writes back.
        model.field_228270_o_ = false;
        model.field_217113_d = false;
        model.field_217112_c = 0.0F;
        model.field_205061_a = 0.0F;
        model.field_178723_h.field_78806_j = false;
        model.field_178724_i.field_78806_j = false;
        model.field_178721_j.field_78806_j = false;
        model.field_178722_k.field_78806_j = false;

        // Tilts field_78115_e forward by the breathing rotation and lifts it by the vertical
        // breathing offset, both scaled by sit.
        pose(
                model.field_78115_e,
                sit,
                0.049F + rotationBreath,
                0.0F,
                0.0F,
                0.0F,
                9.571F + verticalBreath,
                4.793F
        );
        // The yRot target is the part's own current field_78796_g clamped to the range -0.35 to
        // 0.35, so existing turning is kept but limited. For example, 0.8 at sit 1 ends at 0.35.
        // The x-rotation breath here is scaled by 0.65 and subtracted, so this part moves opposite
        // to the body.
        pose(
                model.field_78116_c,
                sit,
                0.049F - rotationBreath * 0.65F,
                MathHelper.func_76131_a(
                        model.field_78116_c.field_78796_g,
                        -0.35F,
                        0.35F
                ),
                0.0F,
                0.0F,
                9.571F + verticalBreath,
                4.793F
        );
        // Runs after field_78116_c is posed, so field_178720_f picks up the already-blended values
        // rather than the model's originals.
        copy(model.field_178720_f, model.field_78116_c);
        // Both arm targets add rotationBreath to their x-rotation and verticalBreath to their y.
        // Their own z-rotation and x offsets mirror each other in sign.
        pose(
                model.field_178723_h,
                sit,
                -0.411F + rotationBreath,
                0.0F,
                0.109F,
                -5.5045F,
                12.638F + verticalBreath,
                4.7093F
        );
        pose(
                model.field_178724_i,
                sit,
                -0.353F + rotationBreath,
                0.0F,
                -0.136F,
                5.5173F,
                12.6114F + verticalBreath,
                4.6466F
        );
    }

    /**
     * Each of the six fields moves from its current value toward its target by progress. At
     * progress 0 the part is unchanged, and at progress 1 it sits exactly on the target.
     */
    private static void pose(
            ModelRenderer part,
            float progress,
            float xRot,
            float yRot,
            float zRot,
            float x,
            float y,
            float z
    ) {
        part.field_78795_f = lerp(progress, part.field_78795_f, xRot);
        part.field_78796_g = lerp(progress, part.field_78796_g, yRot);
        part.field_78808_h = lerp(progress, part.field_78808_h, zRot);
        part.field_78800_c = lerp(progress, part.field_78800_c, x);
        part.field_78797_d = lerp(progress, part.field_78797_d, y);
        part.field_78798_e = lerp(progress, part.field_78798_e, z);
    }

    private static void copy(ModelRenderer target, ModelRenderer source) {
        target.func_217177_a(source);
    }

    private static float lerp(float progress, float start, float end) {
        // Linear blend: start 2, end 10 and progress 0.25 give 2 + 8 × 0.25 = 4.
        return start + (end - start) * progress;
    }
}
