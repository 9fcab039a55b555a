// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A map from ids to objects, one per kind of object (items, blocks, sounds, ...). */
public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");
    private static final Map<ResourceLocation, Registry<?>> ALL = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** defaultKey: the id returned for unregistered values and looked up for unknown ids (e.g. minecraft:air). */
    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
        ALL.put(key.location(), this);
    }

    /** The registry created for this key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        BuiltInRegistries.bootstrap();
        return (Registry<T>) ALL.get(key.location());
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.add(id, value);
    }

    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultKey;
    }

    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        if (holder == null && defaultKey != null) {
            holder = byId.get(defaultKey);
        }
        return holder == null ? null : holder.value();
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        return Optional.ofNullable(byId.get(id.location()));
    }

    /** Whether the value's id is listed in the tag (tags are read from data/<ns>/tags/ on the classpath). */
    public boolean isInTag(TagKey<T> tag, T value) {
        ResourceLocation id = getKey(value);
        return id != null && tag.contains(id);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new java.util.ArrayList<>(byValue.keySet()).iterator();
    }
}
