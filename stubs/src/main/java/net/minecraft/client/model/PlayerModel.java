// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid model of a player (wide or slim arms make no difference without boxes). */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        return HumanoidModel.createMesh(deformation, 0.0F);
    }
}
