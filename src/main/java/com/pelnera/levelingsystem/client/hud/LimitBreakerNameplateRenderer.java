/*
 * Draws a skull icon above the nameplate of the entity that an active limit break targets. The
 * lowest-priority name-tag handler returns unless the mode is active and the entity's UUID equals
 * targetId. It then pushes a pose, lifts it above the entity, turns it toward the camera, scales
 * it and emits one textured quad before popping. Players with a non-empty equipped title get a
 * higher offset (0.4 instead of 0.1 blocks).
 */
package com.pelnera.levelingsystem.client.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelnera.levelingsystem.client.gui.PixelAtlas;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.neoforge1211.integration.TitleIntegration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class LimitBreakerNameplateRenderer {
    private LimitBreakerNameplateRenderer() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderNameTagEvent event) {
        ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        if (!"active".equals(state.mode) || !(event.getEntity() instanceof LivingEntity)
                || state.targetId == null || !state.targetId.equals(event.getEntity().getUUID())) {
            return;
        }
        LivingEntity target = (LivingEntity) event.getEntity();
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack matrices = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        float extra = target instanceof Player && hasSolTitle((Player) target) ? 0.4F : 0.1F;
        matrices.pushPose();
        // The offset above the feet is bounding-box height + 0.58 + extra.
        matrices.translate(0.0, target.getBbHeight() + 0.58 + extra, 0.0);
        matrices.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        // Negative x and y flip the quad into screen orientation; at 0.025 the 16-unit skull is
        // 0.4 blocks wide.
        matrices.scale(-0.025F, -0.025F, 0.025F);
        Matrix4f matrix = matrices.last().pose();
        // -8 centres the 16-unit quad; 15728880 is the packed full-brightness light value.
        drawSkull(buffer, matrix, -8.0F, -8.0F, 15728880);
        matrices.popPose();
    }

    private static void drawSkull(MultiBufferSource buffer, Matrix4f matrix, float x, float y, int light) {
        // textSeeThrough makes the skull visible through blocks.
        VertexConsumer vertices = buffer.getBuffer(RenderType.textSeeThrough(PixelAtlas.texture()));
        // UVs are normalised against a 256 × 96 atlas for a 16 × 16 cell.
        float u0 = PixelAtlas.Icon.LIMIT_SKULL.u() / 256.0F;
        float v0 = PixelAtlas.Icon.LIMIT_SKULL.v() / 96.0F;
        float u1 = (PixelAtlas.Icon.LIMIT_SKULL.u() + 16) / 256.0F;
        float v1 = (PixelAtlas.Icon.LIMIT_SKULL.v() + 16) / 96.0F;
        // Corners go bottom-left, bottom-right, top-right, top-left to form one quad.
        vertex(vertices, matrix, x, y + 16.0F, u0, v1, light);
        vertex(vertices, matrix, x + 16.0F, y + 16.0F, u1, v1, light);
        vertex(vertices, matrix, x + 16.0F, y, u1, v0, light);
        vertex(vertices, matrix, x, y, u0, v0, light);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, float x, float y, float u, float v, int light) {
        // White opaque colour; z 0.01 lifts the quad slightly off its plane.
        out.addVertex(matrix, x, y, 0.01F).setColor(255, 255, 255, 255).setUv(u, v).setLight(light);
    }

    private static boolean hasSolTitle(Player player) {
        return !TitleIntegration.equippedTitle(player).isEmpty();
    }
}
