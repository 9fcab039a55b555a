// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {

    public enum Operation {
        ADD_VALUE(0),
        ADD_MULTIPLIED_BASE(1),
        ADD_MULTIPLIED_TOTAL(2);

        private final int id;

        Operation(int id) {
            this.id = id;
        }
    }
}
