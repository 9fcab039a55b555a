// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    /** Access to the registries while saving or loading; the default looks in every created registry. */
    interface Provider {
        default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
            @SuppressWarnings("unchecked")
            Registry<T> registry = Registry.lookup((ResourceKey<Registry<T>>) registryKey);
            return Optional.ofNullable(registry);
        }

        default <T> Optional<Holder.Reference<T>> get(ResourceKey<? extends Registry<? extends T>> registryKey,
                                                       ResourceKey<T> key) {
            return this.<T>lookup(registryKey).flatMap(r -> r.getHolder(key));
        }
    }
}
