/*
 * Decides which entities the client outlines and in which color. It merges the limit-breaker and
 * limit-audience snapshots with ClientCapstoneState's exposed and marked targets. It also resolves
 * the current limit target or challenger into a live entity in the level.
 */
package com.pelnera.levelingsystem.client.state;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientLimitOutline {
    private ClientLimitOutline() {
    }

    public static boolean shouldOutline(Entity entity) {
        return isLimitEntity(entity) || (entity != null && ClientCapstoneState.isOutlinedEntity(entity.getId()));
    }

    /**
     * Matches by network id or by UUID, for either an active limit-breaker target or an active
     * audience challenger.
     */
    public static boolean isLimitEntity(Entity entity) {
        if (entity == null) return false;
        ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        ClientLimitAudienceState.Snapshot audience = ClientLimitAudienceState.current();
        return ("active".equals(state.mode) && (state.entityId == entity.getId()
                || (state.targetId != null && state.targetId.equals(entity.getUUID())))
                || (audience.active && (audience.challengerEntityId == entity.getId()
                        || (audience.challengerId != null && audience.challengerId.equals(entity.getUUID())))));
    }

    /**
     * Limit entities always get red. Otherwise exposed (purple) wins over marked (green), and red
     * is also the fallback for null or unmatched entities.
     */
    public static int outlineColor(Entity entity) {
        if (entity != null && !isLimitEntity(entity)) {
            if (ClientCapstoneState.isExposedEntity(entity.getId())) return 0xC86BFF;
            if (ClientCapstoneState.isMarkedEntity(entity.getId())) return 0x5EE878;
        }
        return 0xE52F3B;
    }

    public static Entity activeTarget(ClientLevel level) {
        ClientLimitBreakerState.Snapshot state = ClientLimitBreakerState.current();
        return "active".equals(state.mode) ? resolve(level, state.entityId, state.targetId) : null;
    }

    public static Entity audienceTarget(ClientLevel level) {
        ClientLimitAudienceState.Snapshot audience = ClientLimitAudienceState.current();
        return audience.active ? resolve(level, audience.challengerEntityId, audience.challengerId) : null;
    }

    /**
     * A negative id skips the lookup. When a UUID is known, the found entity must carry it, so an
     * entity that now holds a reused id is not returned.
     */
    private static Entity resolve(ClientLevel level, int entityId, UUID entityUuid) {
        if (level == null || entityId < 0) return null;
        Entity entity = level.getEntity(entityId);
        return entity != null && (entityUuid == null || entityUuid.equals(entity.getUUID())) ? entity : null;
    }
}
