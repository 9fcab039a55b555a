/*
 * Reports whether a living entity has an owner, first through the vanilla tamable and horse owner
 * UUIDs, then through the first matching public owner-style method on its class. The reflective
 * lookup runs once per runtime class and is cached as an accessor, so later calls only invoke the
 * chosen method. Any reflective failure is answered as owned.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Detects ownership without depending on addon classes, using only public no-argument owner methods.
 */
final class OwnedEntityDetector {
    private static final String[] OWNER_METHODS = {
            "getOwnerUUID", "getOwnerUuid", "getOwnerUniqueId", "getOwnerId",
            "getOwner", "getOwnerEntity", "getMasterUUID", "getMasterUuid", "getMaster"
    };
    /**
     * NONE marks classes with no usable owner method. FAILED marks classes whose lookup threw, and
     * reports every instance as owned.
     */
    private static final OwnerAccessor NONE = ignored -> false;
    private static final OwnerAccessor FAILED = ignored -> true;
    /**
     * ClassValue runs findAccessor once per runtime class and reuses the result for all its
     * instances.
     */
    private static final ClassValue<OwnerAccessor> REFLECTIVE_ACCESSORS = new ClassValue<>() {
        @Override
        protected OwnerAccessor computeValue(Class<?> type) {
            return findAccessor(type);
        }
    };

    private OwnedEntityDetector() {}

    static boolean isOwned(LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof TamableAnimal animal && animal.getOwnerUUID() != null) return true;
        if (entity instanceof AbstractHorse horse && horse.getOwnerUUID() != null) return true;
        return hasReflectiveOwner(entity);
    }

    static boolean hasReflectiveOwner(Object entity) {
        return entity != null && REFLECTIVE_ACCESSORS.get(entity.getClass()).hasOwner(entity);
    }

    /**
     * Names are tried in array order. The first public instance method with no parameters and a
     * UUID, Entity or Optional return type wins; a matching name with any other return type is
     * skipped.
     */
    private static OwnerAccessor findAccessor(Class<?> type) {
        for (String name : OWNER_METHODS) {
            Method method;
            try {
                method = type.getMethod(name);
            } catch (NoSuchMethodException ignored) {
                continue;
            } catch (RuntimeException | LinkageError failed) {
                return FAILED;
            }
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) continue;
            Class<?> returnType = method.getReturnType();
            if (UUID.class.isAssignableFrom(returnType))
                return entity -> invoke(method, entity, ReturnKind.NULLABLE);
            if (Entity.class.isAssignableFrom(returnType))
                return entity -> invoke(method, entity, ReturnKind.NULLABLE);
            if (Optional.class.isAssignableFrom(returnType))
                return entity -> invoke(method, entity, ReturnKind.OPTIONAL);
        }
        return NONE;
    }

    private static boolean invoke(Method method, Object entity, ReturnKind kind) {
        try {
            Object result = method.invoke(entity);
            // An empty Optional means no owner. For the other kind, any non-null result counts as
            // owned.
            if (kind == ReturnKind.OPTIONAL) return result instanceof Optional<?> optional && optional.isPresent();
            return result != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            // A failed lookup cannot rule out ownership, so the entity is treated as owned.
            return true;
        }
    }

    private interface OwnerAccessor {
        boolean hasOwner(Object entity);
    }

    private enum ReturnKind {
        NULLABLE,
        OPTIONAL
    }
}
