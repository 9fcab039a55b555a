// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lingering cloud of effects; it remembers the entity that made it. */
public class AreaEffectCloud extends Entity implements TraceableEntity {
    private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    @Override
    public LivingEntity getOwner() {
        return owner;
    }
}
