/*
 * Reads the name of a player's equipped title from an optional title mod through reflection,
 * returning an empty string whenever the mod, the player's data or any lookup is unavailable.
 * equippedTitle chains the capability lookup, its resolve, the equipped id, the registry lookup
 * and the name. The methods come from reflection(), which looks them up once and caches the
 * result, including a failure, behind volatile double-checked flags.
 */
package com.pelnera.levelingsystem.forge1201.integration;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

public final class TitleIntegration {
    /**
     * Longer names are cut: a 200-character name returns only its first 128 characters.
     */
    private static final int MAX_TITLE_LENGTH = 128;
    /**
     * reflection is set before attempted inside the synchronized block, so a reader that sees
     * attempted as true also sees the cached value.
     */
    private static volatile Reflection reflection;
    private static volatile boolean attempted;

    private TitleIntegration() {
    }

    /**
     * Returns "" for a null player, a missing mod, a capability that does not resolve to a present
     * Optional, a negative equipped id, a missing definition, a null name or any caught error.
     */
    public static String equippedTitle(Player player) {
        if (player == null) {
            return "";
        }
        Reflection api = reflection();
        if (api == null) {
            return "";
        }
        try {
            // A null target means the get lookup is called as a static method.
            Object lazy = api.getCapability.invoke(null, player);
            Object resolved = api.resolve.invoke(lazy);
            if (!(resolved instanceof Optional) || !((Optional<?>) resolved).isPresent()) {
                return "";
            }
            Object data = ((Optional<?>) resolved).get();
            int id = ((Number) api.getEquippedId.invoke(data)).intValue();
            if (id < 0) {
                return "";
            }
            Object registry = api.getRegistry.invoke(null);
            Object definition = api.getTitle.invoke(registry, id);
            if (definition == null) {
                return "";
            }
            Object value = api.getName.invoke(definition);
            if (value == null) {
                return "";
            }
            String title = String.valueOf(value);
            return title.length() <= MAX_TITLE_LENGTH ? title : title.substring(0, MAX_TITLE_LENGTH);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return "";
        }
    }

    // Looks up the optional title mod's API once; null when the mod is absent or incompatible.
    private static Reflection reflection() {
        if (attempted) {
            return reflection;
        }
        synchronized (TitleIntegration.class) {
            if (attempted) {
                return reflection;
            }
            if (!ModList.get().isLoaded("solstitlesystem")) {
                attempted = true;
                return null;
            }
            try {
                // Loading with initialize set to false looks the classes up without running their
                // static initializers.
                ClassLoader loader = TitleIntegration.class.getClassLoader();
                Class<?> capability = Class.forName(
                        "com.pelnera.titlesystem.capability.TitleCapability", false, loader);
                Class<?> data = Class.forName(
                        "com.pelnera.titlesystem.capability.IPlayerTitleData", false, loader);
                Class<?> registry = Class.forName(
                        "com.pelnera.titlesystem.title.TitleRegistry", false, loader);
                Class<?> definition = Class.forName(
                        "com.pelnera.titlesystem.title.TitleDefinition", false, loader);
                Method getCapability = capability.getMethod("get", Player.class);
                // resolve is found on the declared return type of get, so that wrapper type is
                // never named here.
                Class<?> lazyOptional = getCapability.getReturnType();
                reflection = new Reflection(
                        getCapability,
                        lazyOptional.getMethod("resolve"),
                        data.getMethod("getEquippedTitleId"),
                        registry.getMethod("getInstance"),
                        registry.getMethod("getTitle", int.class),
                        definition.getMethod("getName"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                reflection = null;
            }
            attempted = true;
            return reflection;
        }
    }

    /**
     * Method handles in the order equippedTitle calls them; getCapability and getRegistry are
     * invoked with a null target.
     */
    private static final class Reflection {
        final Method getCapability; final Method resolve; final Method getEquippedId;
        final Method getRegistry; final Method getTitle; final Method getName;

        Reflection(Method getCapability, Method resolve, Method getEquippedId,
                Method getRegistry, Method getTitle, Method getName) {
            this.getCapability = getCapability;
            this.resolve = resolve;
            this.getEquippedId = getEquippedId;
            this.getRegistry = getRegistry;
            this.getTitle = getTitle;
            this.getName = getName;
        }
    }
}
