/*
 * Draws extra limb geometry over a player who is meditating. Each frame, render asks
 * ClientMeditationState how many ticks have passed for this player and draws nothing when that
 * count is negative. Otherwise it poses the limb model from that time and draws it with the
 * player's own skin texture.
 */
package com.pelnera.levelingsystem.client.pose;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

public final class MeditationRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final MeditationLimbModel limbs;

    public MeditationRenderLayer(PlayerRenderer renderer, boolean slim) {
        super(renderer);
        // Each layer owns one limb model, and the slim flag chosen for this renderer is handed to
        // that model.
        limbs = new MeditationLimbModel(slim);
    }

    @Override
    public void render(PoseStack matrices, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        double elapsed = ClientMeditationState.elapsedTicks(player.getUUID(), partialTicks);
        // A negative elapsed count skips drawing, and so does an invisible player, even while
        // meditating.
        if (elapsed < 0.0D || player.isInvisible()) {
            return;
        }
        // prepare must run before renderToBuffer so that the drawn limbs match this frame's
        // elapsed time.
        limbs.prepare(player, elapsed);
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
        // The colour 0xFFFFFFFF applies no tint, and the 0.0F white-flash amount leaves only the
        // hurt overlay state.
        limbs.renderToBuffer(matrices, vertices, packedLight, LivingEntityRenderer.getOverlayCoords(player, 0.0F),
            0xFFFFFFFF);
    }
}
