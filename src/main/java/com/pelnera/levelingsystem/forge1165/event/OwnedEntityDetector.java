/*
 * Tells whether a living entity has an owner: vanilla tameable and horse entities are checked
 * through their own methods, and any other class is probed once by reflection for the first public
 * no-argument owner-style method returning a UUID, an Entity or an Optional. The chosen accessor
 * is cached per class, so later calls only invoke it. A class whose lookup throws counts as owned,
 * and one with no such method counts as unowned.
 */
package com.pelnera.levelingsystem.forge1165.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.passive.horse.AbstractHorseEntity;

/** Detects owner-like ownership without loading optional mod classes. */
final class OwnedEntityDetector {
    /**
     * Names are tried in this order, and the first whose return type fits is used; later names are
     * then ignored.
     */
    private static final String[] OWNER_METHODS = {
            "getOwnerUUID", "getOwnerUuid", "getOwnerUniqueId",
            "getOwnerId", "getOwner", "getOwnerEntity",
            "getMasterUUID", "getMasterUuid", "getMaster"
    };
    /**
     * NONE marks classes with no usable owner method; FAILED marks classes whose method lookup
     * threw, and treats every instance as owned.
     */
    private static final OwnerAccessor NONE = object -> false;
    private static final OwnerAccessor FAILED = object -> true;
    /**
     * ClassValue runs findAccessor once per class and keeps whatever it returns, NONE and FAILED
     * included.
     */
    private static final ClassValue<OwnerAccessor> REFLECTIVE_ACCESSORS = new ClassValue<OwnerAccessor>() {
        @Override
        protected OwnerAccessor computeValue(Class<?> type) {
            return findAccessor(type);
        }
    };

    private OwnedEntityDetector() {
    }

    /**
     * Null is not owned; the vanilla checks run first, so reflection is reached only when they
     * find no owner.
     */
    static boolean isOwned(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof TameableEntity
                && ((TameableEntity) entity).func_184753_b() != null) {
            return true;
        }
        if (entity instanceof AbstractHorseEntity
                && ((AbstractHorseEntity) entity).func_184780_dh() != null) {
            return true;
        }
        return hasReflectiveOwner(entity);
    }

    static boolean hasReflectiveOwner(Object entity) {
        return entity != null
                && REFLECTIVE_ACCESSORS.get(entity.getClass()).hasOwner(entity);
    }

    /**
     * A matching name with some other return type, such as boolean, is skipped rather than ending
     * the search; e.g. a class whose getOwner returns String but whose getMaster returns Entity
     * uses getMaster.
     */
    private static OwnerAccessor findAccessor(Class<?> type) {
        for (String name : OWNER_METHODS) {
            Method method;
            try {
                method = type.getMethod(name);
            } catch (NoSuchMethodException missing) {
                continue;
            } catch (RuntimeException | LinkageError inaccessible) {
                return FAILED;
            }
            if (Modifier.isStatic(method.getModifiers())
                    || method.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (UUID.class.isAssignableFrom(returnType)) {
                return object -> invoke(method, object,
                        ReturnKind.NULLABLE);
            }
            if (Entity.class.isAssignableFrom(returnType)) {
                return object -> invoke(method, object,
                        ReturnKind.NULLABLE);
            }
            if (java.util.Optional.class.isAssignableFrom(returnType)) {
                return object -> invoke(method, object,
                        ReturnKind.OPTIONAL);
            }
        }
        return NONE;
    }

    /**
     * For NULLABLE any non-null result means owned; for OPTIONAL only a present value does, so an
     * empty Optional or a null result returns false.
     */
    private static boolean invoke(
            Method method, Object target, ReturnKind kind) {
        Object result;
        try {
            result = method.invoke(target);
            if (kind == ReturnKind.OPTIONAL) {
                return result instanceof java.util.Optional
                        && ((java.util.Optional<?>) result)
                                .isPresent();
            }
        } catch (ReflectiveOperationException | RuntimeException
                | LinkageError failure) {
            // An owner accessor that cannot be answered is treated as owned.
            return true;
        }
        return result != null;
    }

    @FunctionalInterface
    private interface OwnerAccessor {
        boolean hasOwner(Object entity);
    }

    private enum ReturnKind {
        NULLABLE,
        OPTIONAL
    }
}
