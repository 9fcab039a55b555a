/*
 * Decides which server player gets credit for damage or a kill, and whether a hit counts as a
 * direct physical attack. resolveKillingPlayer builds on resolveAttackingPlayer, which checks the
 * source's causing and direct entities and then walks owner chains through traceNonMobOwner. That
 * trace first asks directVanillaOwner about known entity types. It then falls back to a reflective
 * owner getter cached per class, and UUID results are resolved through the server's player list.
 * Mobs and non-server players end the trace, so an owned mob never passes credit to its owner.
 */
package com.pelnera.levelingsystem.forge1165.event;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.AreaEffectCloudEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.effect.LightningBoltEntity;
import net.minecraft.entity.item.TNTEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.EvokerFangsEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;

/**
 * Attributes summon, projectile, and area damage to their source player. Direct
 * player attacks can carry mastery; indirect sources keep the player responsible but cannot grant
 * direct physical mastery.
 */
final class PlayerDamageAttribution {
    /**
     * Getter names that buildLookup tries in this order. The first public, non-static, no-argument
     * one that returns an Entity, UUID or Optional is used, so earlier names take priority over
     * later ones.
     */
    private static final String[] OWNER_METHODS = {
            "getOwner",
            "getOwnerEntity",
            "getCaster",
            "getSummoner",
            "getShooter",
            "getCause",
            "getOwnerUUID",
            "getOwnerUuid",
            "getOwnerUniqueId",
            "getOwnerId",
            "getCasterUUID",
            "getCasterUuid"
    };
    /**
     * Used for classes with no usable getter; it always yields null, so the trace falls through to
     * its final null.
     */
    private static final OwnerLookup NONE = entity -> null;
    /**
     * Computes at most one lookup per entity class and reuses it, so scanning for getter methods
     * is not repeated on every damage event.
     */
    private static final ClassValue<OwnerLookup> REFLECTIVE_OWNERS = new ClassValue<OwnerLookup>() {
        @Override
        protected OwnerLookup computeValue(Class<?> type) {
            return PlayerDamageAttribution.buildLookup(type);
        }
    };

    private PlayerDamageAttribution() { }

    /**
     * The order matters. A thorns id or an owned mob in direct returns null before any player
     * check. After that, causing outranks direct, and both are checked before any owner tracing.
     */
    static ServerPlayerEntity resolveAttackingPlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        String id = source.func_76355_l();
        if ("thorns".equals(id)) {
            return null;
        }
        Entity direct = source.func_76364_f();
        Entity causing = source.func_76346_g();
        if (direct instanceof MobEntity && OwnedEntityDetector.isOwned((LivingEntity) direct)) {
            return null;
        }
        if (causing instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity) causing;
        }
        if (direct instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity) direct;
        }
        // A depth of 3 caps the recursion, so a cyclic or very long owner chain ends in null
        // instead of recursing without end.
        ServerPlayerEntity traced = traceNonMobOwner(direct, 3);
        if (traced != null) {
            return traced;
        }
        return traceNonMobOwner(causing, 3);
    }

    /**
     * Drops self-damage: if the resolved player is the victim, for example when hit by their own
     * projectile, the result is null.
     */
    static ServerPlayerEntity resolveAttackingPlayer(DamageSource source, LivingEntity victim) {
        ServerPlayerEntity player = resolveAttackingPlayer(source);
        return player != null && player != victim ? player : null;
    }

    /**
     * When the source yields no player, this falls back to what the victim itself records: first
     * the func_94060_bK entity, then func_70643_av if it is recent enough.
     */
    static ServerPlayerEntity resolveKillingPlayer(LivingEntity victim, DamageSource source) {
        ServerPlayerEntity direct = resolveAttackingPlayer(source, victim);
        if (direct != null) {
            return direct;
        }
        if (victim == null) {
            return null;
        }

        LivingEntity credit = victim.func_94060_bK();
        if (credit instanceof ServerPlayerEntity && credit != victim) {
            return (ServerPlayerEntity) credit;
        }
        LivingEntity lastAttacker = victim.func_70643_av();
        // The last attacker counts only when the difference between the two values is at most 100.
        // For example, 350 minus 260 is 90, which qualifies, while 350 minus 240 is 110, which
        // returns null.
        if (lastAttacker instanceof ServerPlayerEntity
                && lastAttacker != victim
                && victim.field_70173_aa - victim.func_142015_aE() <= 100) {
            return (ServerPlayerEntity) lastAttacker;
        }
        return null;
    }

    /**
     * Returns true only when the player is the source's direct entity and neither a flag check nor
     * a keyword in the id rules it out.
     */
    static boolean isDirectPhysicalMasteryAttack(DamageSource source, ServerPlayerEntity player) {
        if (source == null || player == null || source.func_76364_f() != player) {
            return false;
        }
        // If any one of these four flags is set, the hit is excluded regardless of the id.
        if (source.func_94541_c()
                || source.func_76347_k()
                || source.func_82725_o()
                || source.func_76352_a()) {
            return false;
        }
        String id = source.func_76355_l();
        // The plain "player" id is accepted at once, before the keyword scan.
        if ("player".equals(id)) {
            return true;
        }
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Using the root locale keeps the lowercasing the same whatever the default locale is. The
        // matches are substrings, so an id such as "mod:fire_slash" is excluded.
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
     * Returns a server player, or null when the chain hits a mob, a non-server player, a dead end
     * or the depth limit.
     */
    private static ServerPlayerEntity traceNonMobOwner(Entity entity, int depth) {
        if (entity == null || depth <= 0) {
            return null;
        }
        if (entity instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity) entity;
        }
        if (entity instanceof MobEntity || entity instanceof PlayerEntity) {
            return null;
        }

        Entity known = directVanillaOwner(entity);
        if (known instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity) known;
        }
        // Recurses only on a distinct, non-mob owner; a self-reference would otherwise loop until
        // the depth ran out.
        if (known != null && known != entity && !(known instanceof MobEntity)) {
            ServerPlayerEntity nested = traceNonMobOwner(known, depth - 1);
            if (nested != null) {
                return nested;
            }
        }

        // The reflective fallback runs even when the known owner existed but led nowhere.
        Object reflected = REFLECTIVE_OWNERS.get(entity.getClass()).lookup(entity);
        if (reflected instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity) reflected;
        }
        if (reflected instanceof Entity && reflected != entity && !(reflected instanceof MobEntity)) {
            return traceNonMobOwner((Entity) reflected, depth - 1);
        }
        // An owner UUID is looked up in the server's player list; with no server the result is
        // null.
        if (reflected instanceof UUID) {
            MinecraftServer server = entity.func_184102_h();
            return server != null ? server.func_184103_al().func_177451_a((UUID) reflected) : null;
        }
        return null;
    }

    /**
     * Located once when the class loads. A null value turns off the lightning branch in
     * directVanillaOwner.
     */
    private static final Field LIGHTNING_CAUSE_FIELD = findLightningCauseField();

    private static Entity directVanillaOwner(Entity entity) {
        if (entity instanceof ProjectileEntity) {
            return ((ProjectileEntity) entity).func_234616_v_();
        }
        if (entity instanceof AreaEffectCloudEntity) {
            return ((AreaEffectCloudEntity) entity).func_184494_w();
        }
        if (entity instanceof EvokerFangsEntity) {
            return ((EvokerFangsEntity) entity).func_190552_j();
        }
        if (entity instanceof TNTEntity) {
            return ((TNTEntity) entity).func_94083_c();
        }
        if (entity instanceof LightningBoltEntity && LIGHTNING_CAUSE_FIELD != null) {
            try {
                Object cause = LIGHTNING_CAUSE_FIELD.get(entity);
                return cause instanceof Entity ? (Entity) cause : null;
            } catch (IllegalAccessException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Takes the first declared field whose type is ServerPlayerEntity or a subtype, and makes it
     * accessible so a private field can be read.
     */
    private static Field findLightningCauseField() {
        for (Field field : LightningBoltEntity.class.getDeclaredFields()) {
            if (ServerPlayerEntity.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * If a lookup fails with a runtime or linkage error, the whole class gets NONE, and that
     * result is cached like any other.
     */
    private static OwnerLookup buildLookup(Class<?> type) {
        for (String name : OWNER_METHODS) {
            Method method;
            try {
                method = type.getMethod(name);
            } catch (NoSuchMethodException missing) {
                continue;
            } catch (RuntimeException | LinkageError inaccessible) {
                return NONE;
            }
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0) {
                Class<?> returnType = method.getReturnType();
                if (Entity.class.isAssignableFrom(returnType)
                        || UUID.class.isAssignableFrom(returnType)
                        || Optional.class.isAssignableFrom(returnType)) {
                    // The lambda captures the method it found, so later calls only invoke it and
                    // do not search again.
                    return entity -> invokeOwner(method, entity);
                }
            }
        }
        return NONE;
    }

    /**
     * An Optional is unwrapped to its contents or null. Any failure during the call also yields
     * null, so a faulty getter cannot interrupt damage handling.
     */
    private static Object invokeOwner(Method method, Entity entity) {
        try {
            Object result = method.invoke(entity);
            return result instanceof Optional
                    ? ((Optional<?>) result).orElse(null)
                    : result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns an Entity, a UUID or null for the given entity.
     */
    private interface OwnerLookup {
        Object lookup(Entity entity);
    }
}
