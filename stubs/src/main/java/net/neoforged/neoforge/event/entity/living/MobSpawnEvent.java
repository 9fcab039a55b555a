// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

public abstract class MobSpawnEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    protected MobSpawnEvent(Mob mob) {
        super(mob);
    }

    @Override
    public Mob getEntity() {
        return (Mob) super.getEntity();
    }

    /** Checks whether a mob may spawn at its position; spawner is the spawner block's logic or null. */
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private final Object spawner;

        public PositionCheck(Mob mob, MobSpawnType spawnType, Object spawner) {
            super(mob);
            this.spawnType = spawnType;
            this.spawner = spawner;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public Object getSpawner() {
            return spawner;
        }
    }
}
