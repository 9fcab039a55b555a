// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return unwrapKey().map(k -> tag.contains(k.location())).orElse(false);
    }

    /** The same registered entry (same key), or the same value when either has no key. */
    default boolean is(Holder<T> other) {
        if (unwrapKey().isPresent() && other.unwrapKey().isPresent()) {
            return unwrapKey().equals(other.unwrapKey());
        }
        return value() == other.value();
    }

    /** A registered value together with its key. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key.location() + "}";
        }
    }
}
