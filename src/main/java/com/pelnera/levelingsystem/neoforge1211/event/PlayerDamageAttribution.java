/*
 * Works out which server player, if any, should be credited for a damage source, and whether a hit
 * counts as the player's own direct physical strike. The entry method rejects thorns and hits
 * dealt by owned mobs, then takes a player straight from the causing or direct entity. Failing
 * that, it walks owner links from the direct entity and then the causing entity. Each step of that
 * walk tries the vanilla owner accessors first and falls back to a reflective owner getter cached
 * per class, and any mob or non-server player ends the walk. The kill resolver adds kill credit
 * and a recent-attacker fallback, and always excludes the victim.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Resolves the player responsible for a damage source without crediting Mob-owned minions.
 *
 * <p>Vanilla owner interfaces are checked first. Reflective owner probing is cached per
 * concrete class through {@link ClassValue} so repeated hits from the same minion type do
 * not repeatedly scan public methods.</p>
 */
final class PlayerDamageAttribution {
    /**
     * Order matters: buildLookup takes the first name here that exists as a public no-argument
     * instance method with a usable return type, so an earlier entry wins over a later one on the
     * same class.
     */
    private static final String[] OWNER_METHODS = {
            "getOwner", "getOwnerEntity", "getCaster", "getSummoner", "getShooter",
            "getCause", "getOwnerUUID", "getOwnerUuid", "getOwnerUniqueId",
            "getOwnerId", "getCasterUUID", "getCasterUuid"
    };
    /**
     * Shared lookup that always yields null; it is used for classes with no usable owner getter,
     * so those classes are never scanned again.
     */
    private static final OwnerLookup NONE = entity -> null;
    /**
     * ClassValue runs buildLookup at most once per concrete class in the normal case and reuses
     * the result for later entities of that class.
     */
    private static final ClassValue<OwnerLookup> REFLECTIVE_OWNERS = new ClassValue<>() {
        @Override
        protected OwnerLookup computeValue(Class<?> type) {
            return buildLookup(type);
        }
    };

    private PlayerDamageAttribution() {
    }

    /**
     * An owned mob as the direct entity blocks credit even when the causing entity is a player,
     * because that check runs before either player check.
     */
    static ServerPlayer resolveAttackingPlayer(DamageSource source) {
        if (source == null || source.is(DamageTypes.THORNS) || "thorns".equals(source.getMsgId())) {
            return null;
        }

        Entity direct = source.getDirectEntity();
        Entity causing = source.getEntity();

        if (direct instanceof Mob mob && OwnedEntityDetector.isOwned(mob)) {
            return null;
        }
        if (causing instanceof ServerPlayer player) {
            return player;
        }
        if (direct instanceof ServerPlayer player) {
            return player;
        }

        // Owner chains are followed at most three links deep, which also ends any cycle of
        // entities that name each other as owner.
        ServerPlayer directOwner = traceNonMobOwner(direct, 3);
        if (directOwner != null) {
            return directOwner;
        }
        return traceNonMobOwner(causing, 3);
    }

    /**
     * Returns the attacking player, unless that player is the victim itself.
     */
    static ServerPlayer resolveAttackingPlayer(DamageSource source, LivingEntity victim) {
        ServerPlayer attacker = resolveAttackingPlayer(source);
        if (attacker == null || attacker == victim) {
            return null;
        }
        return attacker;
    }

    /**
     * Resolves the killing player from the damage source, falling back to kill credit and
     * then to the last attacking player if it hit within the last 100 ticks.
     */
    static ServerPlayer resolveKillingPlayer(LivingEntity victim, DamageSource source) {
        ServerPlayer attacker = resolveAttackingPlayer(source, victim);
        if (attacker != null) {
            return attacker;
        }
        if (victim == null) {
            return null;
        }

        // Kill credit is only consulted when the damage source itself yields no player other than
        // the victim.
        LivingEntity killCredit = victim.getKillCredit();
        if (killCredit instanceof ServerPlayer player && player != victim) {
            return player;
        }

        LivingEntity lastAttacker = victim.getLastHurtByMob();
        // 100 ticks is five seconds at the normal 20 ticks per second; for example, with tickCount
        // 500 and last hurt at tick 420 the gap is 80, so credit is given.
        if (lastAttacker instanceof ServerPlayer player
                && player != victim
                && victim.tickCount - victim.getLastHurtByMobTimestamp() <= 100) {
            return player;
        }
        return null;
    }

    /**
     * True only when the player is the direct entity and the source is not an explosion, fire,
     * magic or projectile. Past that, a player_attack type or the "player" id counts, an empty id
     * does not, and any other id counts unless it contains a listed word; for example,
     * "mod.spellslash" contains "spell" and is rejected.
     */
    static boolean isDirectPhysicalMasteryAttack(DamageSource source, ServerPlayer player) {
        if (source == null || player == null || source.getDirectEntity() != player) {
            return false;
        }
        if (DamageSourceCompat.explosion(source)
                || DamageSourceCompat.fire(source)
                || DamageSourceCompat.magic(source)
                || DamageSourceCompat.projectile(source)) {
            return false;
        }
        if (source.is(DamageTypes.PLAYER_ATTACK)) {
            return true;
        }

        String id = source.getMsgId();
        if ("player".equals(id)) {
            return true;
        }
        if (id == null || id.isEmpty()) {
            return false;
        }
        String lower = id.toLowerCase(Locale.ROOT);
        return !lower.contains("ability")
                && !lower.contains("spell")
                && !lower.contains("magic")
                && !lower.contains("explosion")
                && !lower.contains("fire")
                && !lower.contains("burn")
                && !lower.contains("lightning")
                && !lower.contains("sonic")
                && !lower.contains("wither")
                && !lower.contains("poison")
                && !lower.contains("bleed")
                && !lower.contains("freeze")
                && !lower.contains("frost")
                && !lower.contains("thorns")
                && !lower.contains("starve")
                && !lower.contains("drown")
                && !lower.contains("fall")
                && !lower.contains("cramming")
                && !lower.contains("outofworld")
                && !lower.contains("void");
    }

    /**
     * A mob or a client-side player ends the walk with null, so their minions and projectiles
     * never pass credit to anyone.
     */
    private static ServerPlayer traceNonMobOwner(Entity entity, int maxDepth) {
        if (entity == null || maxDepth <= 0) {
            return null;
        }
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof Mob || entity instanceof Player) {
            return null;
        }

        Entity direct = directVanillaOwner(entity);
        if (direct instanceof ServerPlayer player) {
            return player;
        }
        // The self check keeps an entity that names itself as owner from using up recursion depth,
        // and mob owners are not followed.
        if (direct != null && direct != entity && !(direct instanceof Mob)) {
            ServerPlayer traced = traceNonMobOwner(direct, maxDepth - 1);
            if (traced != null) {
                return traced;
            }
        }

        // Reflection still runs when the vanilla owner chain ended without a player, so a
        // projectile class with its own owner getter can still resolve.
        Object reflected = REFLECTIVE_OWNERS.get(entity.getClass()).lookup(entity);
        if (reflected instanceof ServerPlayer player) {
            return player;
        }
        if (reflected instanceof Entity reflectedEntity && reflectedEntity != entity
                && !(reflectedEntity instanceof Mob)) {
            return traceNonMobOwner(reflectedEntity, maxDepth - 1);
        }
        // A UUID only resolves to a player who is currently online on this entity's server;
        // otherwise the result is null.
        if (reflected instanceof UUID id) {
            MinecraftServer server = entity.getServer();
            return server == null ? null : server.getPlayerList().getPlayer(id);
        }
        return null;
    }

    /**
     * TraceableEntity is tested first, so an entity that implements it and also matches a later
     * type gets its owner from TraceableEntity.
     */
    private static Entity directVanillaOwner(Entity entity) {
        if (entity instanceof TraceableEntity traceable) {
            return traceable.getOwner();
        }
        if (entity instanceof Projectile projectile) {
            return projectile.getOwner();
        }
        if (entity instanceof AreaEffectCloud cloud) {
            return cloud.getOwner();
        }
        if (entity instanceof EvokerFangs fangs) {
            return fangs.getOwner();
        }
        if (entity instanceof LightningBolt lightning) {
            return lightning.getCause();
        }
        return null;
    }

    /**
     * getMethod sees public methods only, inherited ones included. A lookup or linkage failure on
     * any name stops the scan and marks the whole class as having no owner getter.
     */
    private static OwnerLookup buildLookup(Class<?> type) {
        for (String name : OWNER_METHODS) {
            final Method method;
            try {
                method = type.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                continue;
            } catch (RuntimeException | LinkageError ignored) {
                return NONE;
            }
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            // Only the declared return type is checked, so an Optional may wrap something that is
            // not an entity or UUID; traceNonMobOwner then ignores it.
            if (Entity.class.isAssignableFrom(returnType)
                    || UUID.class.isAssignableFrom(returnType)
                    || Optional.class.isAssignableFrom(returnType)) {
                return entity -> invokeOwner(method, entity);
            }
        }
        return NONE;
    }

    /**
     * Any exception thrown while invoking is treated as "no owner", and an Optional result is
     * unwrapped to its value or null.
     */
    private static Object invokeOwner(Method method, Entity entity) {
        try {
            Object result = method.invoke(entity);
            if (result instanceof Optional<?> optional) {
                return optional.orElse(null);
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Per-class owner getter; it returns an Entity, a UUID or null.
     */
    private interface OwnerLookup {
        Object lookup(Entity entity);
    }
}
