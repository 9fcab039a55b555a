// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;

/** A mob's spawn is being finalized; spawner is the spawning block entity or entity, or null. */
public class FinalizeSpawnEvent extends net.neoforged.neoforge.event.entity.living.MobSpawnEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final MobSpawnType spawnType;
    private final Object spawner;

    public FinalizeSpawnEvent(Mob mob, MobSpawnType spawnType, Object spawner) {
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
