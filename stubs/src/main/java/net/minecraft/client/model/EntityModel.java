// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** A model posed each frame from its entity (setupAnim), then drawn (renderToBuffer). */
public abstract class EntityModel<T extends Entity> {
    protected final Function<ResourceLocation, RenderType> renderType;
    public float attackTime;
    public boolean riding;

    /** Models without their own choice draw translucent entity layers. */
    protected EntityModel() {
        this(RenderType::entityTranslucent);
    }

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch);

    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight,
            int packedOverlay, int color);
}
