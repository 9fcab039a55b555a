/*
 * Decides whether a living entity belongs to someone. It first checks the vanilla tamable and
 * horse owner getter m_21805_, then a reflective lookup of common owner getters. The reflective
 * result for each entity class is cached, so the method search runs once per class and later calls
 * only invoke the chosen getter. Errors lean toward "owned": a class whose lookup fails, or a
 * getter that throws, reports an owner.
 */
package com.pelnera.levelingsystem.forge1201.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/** Recognises vanilla and common reflective ownership APIs. */
final class OwnedEntityDetector {
    /**
     * Searched in this order, and the first public instance getter with no arguments and a
     * supported return type is used.
     */
    private static final String[] OWNER_METHODS = {
            "getOwnerUUID", "getOwnerUuid", "getOwnerUniqueId", "getOwnerId",
            "getOwner", "getOwnerEntity", "getMasterUUID", "getMasterUuid", "getMaster"
    };
    /**
     * NONE is used for classes with no usable getter and reports no owner. FAILED is used when the
     * lookup itself fails and reports an owner for every instance.
     */
    private static final OwnerAccessor NONE = target -> false;
    private static final OwnerAccessor FAILED = target -> true;
    /**
     * ClassValue keeps one accessor per class, computed on first use, so findAccessor is not
     * repeated for the same class.
     */
    private static final ClassValue<OwnerAccessor> REFLECTIVE_ACCESSORS =
            new ClassValue<OwnerAccessor>() {
                @Override
                protected OwnerAccessor computeValue(Class<?> type) {
                    return findAccessor(type);
                }
            };

    private OwnedEntityDetector() {}

    static boolean isOwned(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof TamableAnimal animal && animal.m_21805_() != null) {
            // Only tamables that actually have an owner UUID count as owned.
            return true;
        }
        if (entity instanceof AbstractHorse horse && horse.m_21805_() != null) {
            return true;
        }
        return hasReflectiveOwner(entity);
    }

    /**
     * Looks for a common owner getter on the entity's class. A getter that cannot be resolved or
     * invoked counts as owned; a supported getter counts as owned when it returns a value.
     */
    static boolean hasReflectiveOwner(Object entity) {
        return entity != null && REFLECTIVE_ACCESSORS.get(entity.getClass()).hasOwner(entity);
    }

    /**
     * A class with getOwnerUUID returning UUID and getOwner returning Entity uses getOwnerUUID. A
     * getter with another return type, such as String, is passed over for the next name.
     */
    private static OwnerAccessor findAccessor(Class<?> type) {
        for (String name : OWNER_METHODS) {
            Method method;
            try {
                method = type.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                continue;
            } catch (RuntimeException | LinkageError ignored) {
                // A resolution error, as opposed to a missing method, marks the whole class as
                // owned rather than trying further names.
                return FAILED;
            }
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            if (UUID.class.isAssignableFrom(returnType)) {
                return target -> invoke(method, target, ReturnKind.NULLABLE);
            }
            if (Entity.class.isAssignableFrom(returnType)) {
                return target -> invoke(method, target, ReturnKind.NULLABLE);
            }
            if (Optional.class.isAssignableFrom(returnType)) {
                return target -> invoke(method, target, ReturnKind.OPTIONAL);
            }
        }
        return NONE;
    }

    /**
     * An OPTIONAL getter counts as owned only when it returns a present Optional; a NULLABLE one
     * counts when it returns any non-null value. A throwing getter counts as owned.
     */
    private static boolean invoke(Method method, Object target, ReturnKind kind) {
        try {
            Object result = method.invoke(target);
            return kind == ReturnKind.OPTIONAL
                    ? result instanceof Optional<?> optional && optional.isPresent()
                    : result != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private interface OwnerAccessor {
        boolean hasOwner(Object target);
    }

    private enum ReturnKind { NULLABLE, OPTIONAL }
}
