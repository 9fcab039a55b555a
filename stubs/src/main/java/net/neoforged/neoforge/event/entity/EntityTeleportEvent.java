// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;

/** An entity is about to teleport; cancelling stops it. */
public abstract class EntityTeleportEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {
    protected EntityTeleportEvent(Entity entity) {
        super(entity);
    }

    /** A player is teleported by a thrown ender pearl landing. */
    public static class EnderPearl extends EntityTeleportEvent {
        private final ThrownEnderpearl pearl;

        public EnderPearl(ServerPlayer player, ThrownEnderpearl pearl) {
            super(player);
            this.pearl = pearl;
        }

        public ThrownEnderpearl getPearlEntity() {
            return pearl;
        }
    }
}
