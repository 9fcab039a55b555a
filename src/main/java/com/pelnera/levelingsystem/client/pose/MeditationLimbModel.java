/*
 * Builds a separate limb-only model: each arm and leg is split into upper and lower segments, each
 * with a base cube and a slightly inflated sleeve or pants overlay, textured from the 64x64 player
 * skin layout. prepare must run before rendering. It reads sitting progress and a breathing wave
 * from MeditationTimeline, places every segment between its standing and seated joint positions,
 * and sets overlay visibility from the player's skin settings. setupAnim does nothing, so the
 * drawn pose is whatever the last prepare left on the parts.
 */
package com.pelnera.levelingsystem.client.pose;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.PlayerModelPart;

public final class MeditationLimbModel extends EntityModel<AbstractClientPlayer> {
    /**
     * Pivot parts that segment moves and rotates; each carries a "base" and an "outer" child.
     */
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart leftArm;
    private final ModelPart leftForearm;
    private final ModelPart rightThigh;
    private final ModelPart rightShin;
    private final ModelPart leftThigh;
    private final ModelPart leftShin;

    /**
     * Overlay children, kept to toggle their visibility per player.
     */
    private final ModelPart rightSleeveUpper;
    private final ModelPart rightSleeveLower;
    private final ModelPart leftSleeveUpper;
    private final ModelPart leftSleeveLower;
    private final ModelPart rightPantsUpper;
    private final ModelPart rightPantsLower;
    private final ModelPart leftPantsUpper;
    private final ModelPart leftPantsLower;

    /**
     * Bakes its own mesh instead of loading one; slimArms narrows both arm segments from 4 to 3
     * px.
     */
    public MeditationLimbModel(boolean slimArms) {
        super(RenderType::entityTranslucent);
        ModelPart root = createLayer(slimArms).bakeRoot();
        rightArm = root.getChild("right_arm");
        rightForearm = root.getChild("right_forearm");
        leftArm = root.getChild("left_arm");
        leftForearm = root.getChild("left_forearm");
        rightThigh = root.getChild("right_thigh");
        rightShin = root.getChild("right_shin");
        leftThigh = root.getChild("left_thigh");
        leftShin = root.getChild("left_shin");

        rightSleeveUpper = rightArm.getChild("outer");
        rightSleeveLower = rightForearm.getChild("outer");
        leftSleeveUpper = leftArm.getChild("outer");
        leftSleeveLower = leftForearm.getChild("outer");
        rightPantsUpper = rightThigh.getChild("outer");
        rightPantsLower = rightShin.getChild("outer");
        leftPantsUpper = leftThigh.getChild("outer");
        leftPantsLower = leftShin.getChild("outer");
    }

    public void prepare(AbstractClientPlayer player, double elapsedTicks) {
        float progress = (float) MeditationTimeline.sittingProgress(elapsedTicks);
        float breath = (float) MeditationTimeline.breathingWave(elapsedTicks);
        // The lift is added only to seated endpoints, which lerp scales by progress again, so its
        // effect grows as progress squared. Example: progress 0.5 and breath 1 give headLift 0.06
        // and a net y shift of 0.03.
        float headLift = breath * 0.12F * progress;

        // Each limb segment interpolates from its standing endpoints to its seated endpoints.
        segment(rightArm, progress, -5.0F, 2.0F, 0.0F,
                -5.0F, 6.8F, 0.0F,
                -5.5045F, 12.6380F + headLift, 4.7093F,
                -5.9845F, 17.0063F + headLift, 2.7786F);
        // Each lower segment starts exactly where its upper segment ends (same start and seated
        // coordinates), so elbows and knees stay joined at every progress value.
        segment(rightForearm, progress, -5.0F, 6.8F, 0.0F,
                -5.0F, 11.6F, 0.0F,
                -5.9845F, 17.0063F + headLift, 2.7786F,
                -3.1112F, 19.7644F + headLift, 0.0996F);
        segment(leftArm, progress, 5.0F, 2.0F, 0.0F,
                5.0F, 6.8F, 0.0F,
                5.5173F, 12.6114F + headLift, 4.6466F,
                6.1284F, 17.0742F + headLift, 2.9881F);
        segment(leftForearm, progress, 5.0F, 6.8F, 0.0F,
                5.0F, 11.6F, 0.0F,
                6.1284F, 17.0742F + headLift, 2.9881F,
                2.9583F, 19.6936F + headLift, 0.5123F);
        segment(rightThigh, progress, -1.9F, 12.0F, 0.1F,
                -1.9F, 18.0F, 0.1F,
                -2.0002F, 21.6015F + headLift, 5.8772F,
                -2.0002F, 23.6937F + headLift, 0.2586F);
        segment(rightShin, progress, -1.9F, 18.0F, 0.1F,
                -1.9F, 24.0F, 0.1F,
                -2.0002F, 23.6937F + headLift, 0.2586F,
                -2.0002F, 23.6538F + headLift, 6.2540F);
        segment(leftThigh, progress, 1.9F, 12.0F, 0.1F,
                1.9F, 18.0F, 0.1F,
                1.9998F, 21.6015F + headLift, 5.6736F,
                1.9998F, 23.9512F + headLift, 0.1577F);
        segment(leftShin, progress, 1.9F, 18.0F, 0.1F,
                1.9F, 24.0F, 0.1F,
                1.9998F, 23.9512F + headLift, 0.1577F,
                1.9998F, 23.6540F + headLift, 6.1458F);
        // Runs on every call because the part flags persist; otherwise the previous player's
        // settings would stay.
        setOuterVisibility(player);
    }

    @Override
    public void setupAnim(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // The pose is set in prepare().
    }

    @Override
    public void renderToBuffer(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        // Only the eight pivots are drawn; ModelPart.render recurses into the base and outer
        // children and skips any hidden overlay.
        rightArm.render(matrices, vertices, light, overlay, color);
        rightForearm.render(matrices, vertices, light, overlay, color);
        leftArm.render(matrices, vertices, light, overlay, color);
        leftForearm.render(matrices, vertices, light, overlay, color);
        rightThigh.render(matrices, vertices, light, overlay, color);
        rightShin.render(matrices, vertices, light, overlay, color);
        leftThigh.render(matrices, vertices, light, overlay, color);
        leftShin.render(matrices, vertices, light, overlay, color);
    }

    private void setOuterVisibility(AbstractClientPlayer player) {
        boolean rightSleeve = player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);
        boolean leftSleeve = player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        boolean rightPants = player.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
        boolean leftPants = player.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
        rightSleeveUpper.visible = rightSleeve;
        rightSleeveLower.visible = rightSleeve;
        leftSleeveUpper.visible = leftSleeve;
        leftSleeveLower.visible = leftSleeve;
        rightPantsUpper.visible = rightPants;
        rightPantsLower.visible = rightPants;
        leftPantsUpper.visible = leftPants;
        leftPantsLower.visible = leftPants;
    }

    /**
     * Each lower segment reads the same skin columns 6 rows below its upper segment, and each
     * overlay uses the matching outer-layer region. For slim arms the box start moves from -3 to
     * -2, so the right arm's inner edge stays at local x=1 while its width shrinks.
     */
    private static LayerDefinition createLayer(boolean slimArms) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float armWidth = slimArms ? 3.0F : 4.0F;
        float armLocalX = slimArms ? -2.0F : -3.0F;

        // The upper arm box spans -2..4.8 from its pivot. At the standing pivots y=2 and y=6.8
        // this covers 0..6.8, and the forearm continues on to 11.6.
        addSegment(root, "right_arm", 40, 16, 40, 32, armLocalX, -2.0F, armWidth, 6.8F, false);
        addSegment(root, "right_forearm", 40, 22, 40, 38, armLocalX, 0.0F, armWidth, 4.8F, false);
        addSegment(root, "left_arm", 32, 48, 48, 48, -1.0F, -2.0F, armWidth, 6.8F, false);
        addSegment(root, "left_forearm", 32, 54, 48, 54, -1.0F, 0.0F, armWidth, 4.8F, false);
        addSegment(root, "right_thigh", 0, 16, 0, 32, -2.0F, 0.0F, 4.0F, 6.0F, false);
        addSegment(root, "right_shin", 0, 22, 0, 38, -2.0F, 0.0F, 4.0F, 6.0F, false);
        addSegment(root, "left_thigh", 16, 48, 0, 48, -2.0F, 0.0F, 4.0F, 6.0F, false);
        addSegment(root, "left_shin", 16, 54, 0, 54, -2.0F, 0.0F, 4.0F, 6.0F, false);

        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void addSegment(PartDefinition root, String name, int innerU, int innerV, int outerU, int outerV,
            float x, float y, float width, float height, boolean mirror) {
        // The pivot holds no cubes and starts at a zero pose; segment writes its position and
        // angles each frame, and both children inherit them.
        PartDefinition part = root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        part.addOrReplaceChild("base", cube(innerU, innerV, x, y, width, height, 0.0F, mirror), PartPose.ZERO);
        // Sleeve/pants layer; its visibility is set per player in prepare().
        part.addOrReplaceChild("outer", cube(outerU, outerV, x, y, width, height, 0.25F, mirror), PartPose.ZERO);
    }

    private static CubeListBuilder cube(int texOffsetX, int texOffsetY, float x, float y, float width, float height,
            float expand, boolean mirror) {
        CubeListBuilder builder = CubeListBuilder.create().texOffs(texOffsetX, texOffsetY);
        if (mirror) {
            builder.mirror();
        }
        // Depth is always 4, centred on z=0; expand 0.25 inflates the overlay cube so it sits
        // outside the base.
        return builder.addBox(x, y, -2.0F, width, height, 4.0F, new CubeDeformation(expand));
    }

    /**
     * Places the part at joint A and orients its local +y axis along A→B. Applying xRot and then
     * zRot to (0,1,0) yields (dx,dy,dz)/length. Example: dx=0, dy=3, dz=4 gives horizontal 3,
     * xRot=atan2(4,3)≈0.93 and zRot=0. B straight below A needs no rotation.
     */
    private static void segment(ModelPart part,
            float progress,
            float startAx, float startAy, float startAz,
            float startBx, float startBy, float startBz,
            float endAx, float endAy, float endAz,
            float endBx, float endBy, float endBz) {
        float ax = lerp(progress, startAx, endAx);
        float ay = lerp(progress, startAy, endAy);
        float az = lerp(progress, startAz, endAz);
        float bx = lerp(progress, startBx, endBx);
        float by = lerp(progress, startBy, endBy);
        float bz = lerp(progress, startBz, endBz);

        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        // Named horizontal, but this is the segment's length within the x-y plane.
        float horizontal = (float) Math.sqrt(dx * dx + dy * dy);

        part.x = ax;
        part.y = ay;
        part.z = az;
        part.xRot = (float) Math.atan2(dz, horizontal);
        part.yRot = 0.0F;
        part.zRot = (float) Math.atan2(-dx, dy);
    }

    /**
     * No clamping, so a progress outside 0..1 extrapolates past the endpoints.
     */
    private static float lerp(float progress, float start, float end) {
        return start + (end - start) * progress;
    }
}
