// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** A lightning strike; a player who called it down (with a channeling trident) is its cause. */
public class LightningBolt extends Entity {
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public ServerPlayer getCause() {
        return cause;
    }
}
