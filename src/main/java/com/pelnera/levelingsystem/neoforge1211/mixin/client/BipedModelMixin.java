/*
 * For players only, the TAIL hook on setupAnim asks ClientMeditationState how many ticks the
 * entity has meditated. MeditationTimeline turns that into a sitting progress and a breathing
 * wave, and head, hat, body and arms are blended toward fixed seated targets by that progress. The
 * HEAD hook and the TAIL hook share per-model state: one flag plus five six-float snapshots, one
 * per blended part. The flag is set after capture and cleared after restore, so each snapshot is
 * written back at most once.
 */
package com.pelnera.levelingsystem.neoforge1211.mixin.client;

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

/**
 * Applies the meditation seated pose on top of vanilla's humanoid animation. The vanilla
 * pose of the touched parts is saved before blending and restored at the start of the next
 * setup so the blend never accumulates.
 */
@Mixin(HumanoidModel.class)
public abstract class BipedModelMixin<T extends LivingEntity> {

    /**
     * Set only right after a capture, so restore never writes back the zeroed initial arrays or a
     * stale snapshot.
     */
    @Unique private boolean solsLeveling$meditationPoseApplied;
    /**
     * Each array holds x, y, z, xRot, yRot, zRot in that order, as written by
     * solsLeveling$capture.
     */
    @Unique private final float[] solsLeveling$headPose = new float[6];
    @Unique private final float[] solsLeveling$hatPose = new float[6];
    @Unique private final float[] solsLeveling$bodyPose = new float[6];
    @Unique private final float[] solsLeveling$rightArmPose = new float[6];
    @Unique private final float[] solsLeveling$leftArmPose = new float[6];

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void solsLeveling$restoreMeditationPose(T entity, float limbSwing, float limbSwingAmount,
                                                    float ageInTicks, float netHeadYaw, float headPitch,
                                                    CallbackInfo callback) {
        // Undoes the previous call's blend before vanilla computes this call's pose, so a model
        // next drawn for a non-meditating entity starts from vanilla values.
        solsLeveling$restorePoseIfNeeded();
    }

    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void applyMeditation(T entity, float limbSwing, float limbSwingAmount,
                                 float ageInTicks, float netHeadYaw, float headPitch,
                                 CallbackInfo callback) {
        if (!(entity instanceof Player)) return;
        // ageInTicks is tickCount plus the frame fraction, so tickCount 100 and ageInTicks 100.4
        // give 0.4; the clamp keeps the result within 0..1.
        float partialTicks = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        double elapsed = ClientMeditationState.elapsedTicks(entity.getUUID(), partialTicks);
        // A negative result means this player is not meditating, so the pose and the applied flag
        // are left untouched.
        if (elapsed < 0.0D) return;
        HumanoidModel<T> model = (HumanoidModel<T>) (Object) this;
        float sit = (float) MeditationTimeline.sittingProgress(elapsed);
        float breath = (float) MeditationTimeline.breathingWave(elapsed);
        // Capturing after vanilla's setup and before blending saves exactly the values that the
        // next HEAD hook must restore.
        solsLeveling$capturePose(model);
        applyMeditation(model, sit, breath);
        solsLeveling$meditationPoseApplied = true;
    }

    @Unique
    private void solsLeveling$capturePose(HumanoidModel<T> model) {
        solsLeveling$capture(model.head, solsLeveling$headPose);
        solsLeveling$capture(model.hat, solsLeveling$hatPose);
        solsLeveling$capture(model.body, solsLeveling$bodyPose);
        solsLeveling$capture(model.rightArm, solsLeveling$rightArmPose);
        solsLeveling$capture(model.leftArm, solsLeveling$leftArmPose);
    }

    @Unique
    private void solsLeveling$restorePoseIfNeeded() {
        if (!solsLeveling$meditationPoseApplied) return;
        HumanoidModel<T> model = (HumanoidModel<T>) (Object) this;
        solsLeveling$restore(model.head, solsLeveling$headPose);
        solsLeveling$restore(model.hat, solsLeveling$hatPose);
        solsLeveling$restore(model.body, solsLeveling$bodyPose);
        solsLeveling$restore(model.rightArm, solsLeveling$rightArmPose);
        solsLeveling$restore(model.leftArm, solsLeveling$leftArmPose);
        solsLeveling$meditationPoseApplied = false;
    }

    @Unique
    private static void solsLeveling$capture(ModelPart part, float[] pose) {
        pose[0] = part.x; pose[1] = part.y; pose[2] = part.z;
        pose[3] = part.xRot; pose[4] = part.yRot; pose[5] = part.zRot;
    }

    @Unique
    private static void solsLeveling$restore(ModelPart part, float[] pose) {
        part.x = pose[0]; part.y = pose[1]; part.z = pose[2];
        part.xRot = pose[3]; part.yRot = pose[4]; part.zRot = pose[5];
    }

    private static <T extends LivingEntity> void applyMeditation(HumanoidModel<T> model,
                                                                 float progress, float breath) {
        // Breathing offsets are scaled by the sitting progress so they fade in with the pose.
        float lift = breath * 0.12F * progress;
        float pitchFlutter = breath * 0.012F * progress;
        model.crouching = false;
        model.riding = false;
        model.attackTime = 0.0F;
        model.swimAmount = 0.0F;
        // Limbs are hidden here; visibility is not among the saved values that restore writes
        // back.
        model.rightArm.visible = false;
        model.leftArm.visible = false;
        model.rightLeg.visible = false;
        model.leftLeg.visible = false;

        pose(model.body, progress, 0.049F + pitchFlutter, 0.0F, 0.0F, 0.0F, 9.571F + lift, 4.793F);
        // The head keeps the player's look yaw, clamped to a narrow range.
        pose(model.head, progress, 0.049F - pitchFlutter * 0.65F,
                Mth.clamp(model.head.yRot, -0.35F, 0.35F), 0.0F, 0.0F, 9.571F + lift, 4.793F);
        // The hat layer copies the blended head so the overlay stays aligned with it.
        copy(model.hat, model.head);
        pose(model.rightArm, progress, -0.411F + pitchFlutter, 0.0F, 0.109F,
                -5.5045F, 12.638F + lift, 4.7093F);
        pose(model.leftArm, progress, -0.353F + pitchFlutter, 0.0F, -0.136F,
                5.5173F, 12.6114F + lift, 4.6466F);
    }

    private static void pose(ModelPart part, float progress, float xRot, float yRot, float zRot,
                             float x, float y, float z) {
        // Each of the six values moves from its current vanilla value toward its target by the
        // same progress fraction.
        part.xRot = lerp(progress, part.xRot, xRot);
        part.yRot = lerp(progress, part.yRot, yRot);
        part.zRot = lerp(progress, part.zRot, zRot);
        part.x = lerp(progress, part.x, x);
        part.y = lerp(progress, part.y, y);
        part.z = lerp(progress, part.z, z);
    }

    private static void copy(ModelPart target, ModelPart source) {
        target.copyFrom(source);
    }

    private static float lerp(float progress, float start, float end) {
        // No clamping is done here: progress 0 keeps start and 1 reaches end. For example, start
        // 0, end 9.571 and progress 0.25 give about 2.39.
        return start + (end - start) * progress;
    }
}
