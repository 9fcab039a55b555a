/*
 * Reads the display name of a player's equipped title from an optional title mod through
 * reflection, returning an empty string when the mod, the title or any reflective step is
 * unavailable.
 */
package com.pelnera.levelingsystem.forge1165.integration;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.entity.player.PlayerEntity;

public final class TitleIntegration {
    private static final int MAX_TITLE_LENGTH = 128;
    private static final String API_CLASS = "com.pelnera.titlesystem.api.TitleDisplayApi";

    private TitleIntegration() {}

    public static String equippedTitle(PlayerEntity player) {
        if (player == null) return "";
        try {
            // The class is loaded without initialization through this class's loader and is looked
            // up again on every call; LinkageError is caught as well.
            Class<?> api = Class.forName(API_CLASS, false,
                    TitleIntegration.class.getClassLoader());
            Method getter = api.getMethod("getEquippedTitle", PlayerEntity.class);
            Object result = getter.invoke(null, player);
            if (!(result instanceof Optional<?>)) return "";
            Optional<?> optional = (Optional<?>) result;
            if (!optional.isPresent()) return "";
            // getDisplayName is resolved on the runtime class of the returned object.
            Method displayName = optional.get().getClass().getMethod("getDisplayName");
            Object value = displayName.invoke(optional.get());
            if (value == null) return "";
            String title = String.valueOf(value);
            // A 200-character name is cut to its first 128 characters.
            return title.length() <= MAX_TITLE_LENGTH ? title : title.substring(0, MAX_TITLE_LENGTH);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "";
        }
    }
}
