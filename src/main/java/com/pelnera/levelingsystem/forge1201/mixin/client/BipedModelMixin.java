/*
 * Blends the humanoid model into a seated meditation pose, with a breathing sway, for players that
 * ClientMeditationState reports as meditating. At the TAIL of setupAnim, after the normal
 * animation, it saves six values each for the head, hat, body and both arms. It then moves those
 * parts toward fixed targets, weighted by MeditationTimeline's sitting progress. At the HEAD of
 * the next setupAnim, the saved values are written back, but only if a pose was applied, so one
 * call's meditation changes do not leak into the next call.
 */
package com.pelnera.levelingsystem.forge1201.mixin.client;

import com.pelnera.levelingsystem.client.pose.ClientMeditationState;
import com.pelnera.levelingsystem.client.pose.MeditationTimeline;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class BipedModelMixin<T extends LivingEntity> {

    /**
     * Set only after apply finishes and cleared by restore. It pairs the TAIL capture with the
     * next HEAD restore.
     */
    @Unique
    private boolean solsLeveling$meditationPoseApplied;

    /**
     * Indexes 0 to 2 hold the fields that pose() blends toward x, y and z, and indexes 3 to 5
     * those it blends toward xRot, yRot and zRot.
     */
    @Unique
    private final float[] solsLeveling$headPose = new float[6];

    @Unique
    private final float[] solsLeveling$hatPose = new float[6];

    @Unique
    private final float[] solsLeveling$bodyPose = new float[6];

    @Unique
    private final float[] solsLeveling$rightArmPose = new float[6];

    @Unique
    private final float[] solsLeveling$leftArmPose = new float[6];

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void solsLeveling$restoreMeditationPose(
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback
    ) {
        solsLeveling$restorePoseIfNeeded();
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void solsLeveling$applyMeditation(
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo callback
    ) {
        applyMeditation(entity, ageInTicks);
    }

    private void applyMeditation(T entity, float ageInTicks) {
        if (!(entity instanceof Player)) {
            return;
        }
        // Fractional part of the tick clamped to 0..1. For example, ageInTicks 100.4 with f_19797_
        // 100 gives 0.4.
        float partialTicks = Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        double elapsed = ClientMeditationState.elapsedTicks(entity.m_20148_(), partialTicks);
        // A negative elapsed value means not meditating. Nothing is captured or flagged, so the
        // next HEAD does no restore.
        if (elapsed < 0.0D) {
            return;
        }

        HumanoidModel<T> model = (HumanoidModel<T>) (Object) this;
        float sit = (float) MeditationTimeline.sittingProgress(elapsed);
        float breath = (float) MeditationTimeline.breathingWave(elapsed);
        // Capture must come before apply so the saved values are the ones setupAnim produced, not
        // the blended pose.
        solsLeveling$capturePose(model);

        apply(model, sit, breath);
        solsLeveling$meditationPoseApplied = true;
    }

    @Unique
    private void solsLeveling$capturePose(HumanoidModel<T> model) {
        solsLeveling$capture(model.f_102808_, solsLeveling$headPose);
        solsLeveling$capture(model.f_102809_, solsLeveling$hatPose);
        solsLeveling$capture(model.f_102810_, solsLeveling$bodyPose);
        solsLeveling$capture(model.f_102811_, solsLeveling$rightArmPose);
        solsLeveling$capture(model.f_102812_, solsLeveling$leftArmPose);
    }

    @Unique
    private void solsLeveling$restorePoseIfNeeded() {
        // Skipped when the last call applied no pose, leaving setupAnim's fresh values alone.
        if (!solsLeveling$meditationPoseApplied) {
            return;
        }
        HumanoidModel<T> model = (HumanoidModel<T>) (Object) this;
        solsLeveling$restore(model.f_102808_, solsLeveling$headPose);
        solsLeveling$restore(model.f_102809_, solsLeveling$hatPose);
        solsLeveling$restore(model.f_102810_, solsLeveling$bodyPose);
        solsLeveling$restore(model.f_102811_, solsLeveling$rightArmPose);
        solsLeveling$restore(model.f_102812_, solsLeveling$leftArmPose);
        solsLeveling$meditationPoseApplied = false;
    }

    @Unique
    private static void solsLeveling$capture(ModelPart part, float[] pose) {
        pose[0] = part.f_104200_;
        pose[1] = part.f_104201_;
        pose[2] = part.f_104202_;
        pose[3] = part.f_104203_;
        pose[4] = part.f_104204_;
        pose[5] = part.f_104205_;
    }

    @Unique
    private static void solsLeveling$restore(ModelPart part, float[] pose) {
        part.f_104200_ = pose[0];
        part.f_104201_ = pose[1];
        part.f_104202_ = pose[2];
        part.f_104203_ = pose[3];
        part.f_104204_ = pose[4];
        part.f_104205_ = pose[5];
    }

    private static <T extends LivingEntity> void apply(HumanoidModel<T> model, float sit, float breath) {
        // Breathing motion fades in together with the sitting progress.
        float verticalBreath = breath * 0.12F * sit;
        // Example: breath 1 at sit 0.5 gives a vertical offset of 0.06 and a rotation offset of
        // 0.006. At sit 0 both are 0.
        float rotationBreath = breath * 0.012F * sit;

        // These four model fields are forced to false or 0 on every meditating frame, whatever
        // setupAnim set.
        model.f_102817_ = false;
        model.f_102609_ = false;
        model.f_102608_ = 0.0F;
        model.f_102818_ = 0.0F;

        // f_104207_ is turned off on both arm parts and on f_102813_ and f_102814_. Restore copies
        // only the six pose values, so f_104207_ is not put back by this mixin.
        model.f_102811_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_102813_.f_104207_ = false;
        model.f_102814_.f_104207_ = false;

        pose(model.f_102810_, sit, 0.049F + rotationBreath, 0.0F, 0.0F,
            0.0F, 9.5710F + verticalBreath, 4.793F);
        // The head's target yRot is its own current yRot clamped to ±0.35. For example, 0.8
        // becomes 0.35, so a turned head stays partly turned while seated.
        pose(model.f_102808_, sit, 0.049F - rotationBreath * 0.65F,
            Mth.m_14036_(model.f_102808_.f_104204_, -0.35F, 0.35F), 0.0F,
            0.0F, 9.5710F + verticalBreath, 4.793F);
        // The hat copies the head via m_104315_ after the head is posed, so it follows the blended
        // head.
        copy(model.f_102809_, model.f_102808_);
        // The arms use mirrored x offsets near ±5.5 and small z rotations of opposite sign.
        pose(model.f_102811_, sit, -0.411F + rotationBreath,
            0.0F, 0.109F,
            -5.5045F, 12.6380F + verticalBreath,
            4.7093F);
        pose(model.f_102812_, sit, -0.353F + rotationBreath,
            0.0F, -0.136F,
            5.5173F, 12.6114F + verticalBreath,
            4.6466F);
    }

    private static void pose(
        ModelPart part,
        float progress,
        float xRot,
        float yRot,
        float zRot,
        float x,
        float y,
        float z
    ) {
        // At progress 0 the part keeps its current value, and at progress 1 it reaches the target.
        // For example, start 0 and end 9.571 at 0.5 gives 4.7855.
        part.f_104203_ = lerp(progress, part.f_104203_, xRot);
        part.f_104204_ = lerp(progress, part.f_104204_, yRot);
        part.f_104205_ = lerp(progress, part.f_104205_, zRot);
        part.f_104200_ = lerp(progress, part.f_104200_, x);
        part.f_104201_ = lerp(progress, part.f_104201_, y);
        part.f_104202_ = lerp(progress, part.f_104202_, z);
    }

    private static void copy(ModelPart target, ModelPart source) {
        target.m_104315_(source);
    }

    private static float lerp(float progress, float start, float end) {
        return start + (end - start) * progress;
    }
}
