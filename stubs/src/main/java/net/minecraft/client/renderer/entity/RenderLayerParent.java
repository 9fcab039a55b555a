// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** A renderer that layers draw on top of: it gives them its model. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
}
