/*
 * Reads the name of a player's equipped title from another mod through reflection, caching the
 * reflected methods after a single attempt. equippedTitle goes from capability to equipped id,
 * registry, definition and name. It returns an empty string at any missing step or failure and
 * cuts long names to MAX_TITLE_LENGTH characters.
 */
package com.pelnera.levelingsystem.neoforge1211.integration;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

/** Read-only SolsTitleSystem bridge; any failure returns a blank title. */
public final class TitleIntegration {
    private static final int MAX_TITLE_LENGTH = 128;
    private static volatile Reflection reflection;
    private static volatile boolean attempted;

    private TitleIntegration() {}

    public static String equippedTitle(Player player) {
        if (player == null) return "";
        Reflection api = reflection();
        if (api == null) return "";
        try {
            Object resolved = api.getCapability.invoke(null, player);
            // The capability getter must return a non-empty Optional; any other result means there
            // is no title data.
            if (!(resolved instanceof Optional<?> capability) || capability.isEmpty()) return "";
            Object data = capability.get();
            int id = ((Number) api.getEquippedId.invoke(data)).intValue();
            // A negative id means no title is equipped.
            if (id < 0) return "";
            Object registry = api.getRegistry.invoke(null);
            Object definition = api.getTitle.invoke(registry, id);
            if (definition == null) return "";
            Object value = api.getName.invoke(definition);
            if (value == null) return "";
            String title = String.valueOf(value);
            // A 200-character name comes back as its first 128 characters.
            return title.length() <= MAX_TITLE_LENGTH ? title : title.substring(0, MAX_TITLE_LENGTH);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * One-time lookup. Attempted is set once the lookup ends, so a missing mod or a failed lookup
     * stays disabled for the rest of the run.
     */
    private static Reflection reflection() {
        if (attempted) return reflection;
        synchronized (TitleIntegration.class) {
            if (attempted) return reflection;
            // Without the mod, the lookup is marked done at once and reflection stays null.
            if (!ModList.get().isLoaded("solstitlesystem")) {
                attempted = true;
                return null;
            }
            try {
                ClassLoader loader = TitleIntegration.class.getClassLoader();
                // Classes are loaded through this class's loader without being initialized.
                Class<?> capability = Class.forName("com.pelnera.titlesystem.capability.TitleCapability", false, loader);
                Class<?> data = Class.forName("com.pelnera.titlesystem.capability.IPlayerTitleData", false, loader);
                Class<?> registry = Class.forName("com.pelnera.titlesystem.title.TitleRegistry", false, loader);
                Class<?> definition = Class.forName("com.pelnera.titlesystem.title.TitleDefinition", false, loader);
                Method getCapability = capability.getMethod("get", Player.class);
                reflection = new Reflection(getCapability, data.getMethod("getEquippedTitleId"),
                        registry.getMethod("getInstance"), registry.getMethod("getTitle", int.class),
                        definition.getMethod("getName"));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // LinkageError is caught as well, so a missing dependency of the reflected classes
                // also leaves the bridge off.
                reflection = null;
            }
            // attempted is written after reflection, so a thread that sees it true also sees the
            // stored value.
            attempted = true;
            return reflection;
        }
    }

    /**
     * Holds the five reflected methods; getCapability and getRegistry are invoked statically with
     * a null receiver.
     */
    private static final class Reflection {
        final Method getCapability; final Method getEquippedId; final Method getRegistry; final Method getTitle; final Method getName;
        Reflection(Method getCapability, Method getEquippedId, Method getRegistry, Method getTitle, Method getName) {
            this.getCapability = getCapability; this.getEquippedId = getEquippedId; this.getRegistry = getRegistry;
            this.getTitle = getTitle; this.getName = getName;
        }
    }
}
