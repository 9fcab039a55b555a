// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Fired before an entity's name tag is drawn: listeners may change the text, or whether it is
 * drawn (DEFAULT leaves that to the game).
 */
public class RenderNameTagEvent extends EntityEvent {
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private Component content;
    private TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, Component content, PoseStack poseStack,
            MultiBufferSource multiBufferSource) {
        super(entity);
        this.content = content;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
    }

    public Component getContent() {
        return content;
    }

    public void setContent(Component content) {
        this.content = content;
    }

    public TriState canRender() {
        return canRender;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }
}
