// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/** A kind of data attached to a holder: how to create the default, (de)serialize it and whether it survives death. */
public class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final Serializer<T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        Builder<T> builder = new Builder<>(defaultValue);
        builder.serializer = new Serializer<T>() {
            @Override
            public Tag write(T value, HolderLookup.Provider provider) {
                return value.serializeNBT(provider);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(Tag tag, HolderLookup.Provider provider) {
                T value = defaultValue.get();
                value.deserializeNBT(provider, (S) tag);
                return value;
            }
        };
        return builder;
    }

    /** A fresh default value. */
    public T create() {
        return defaultValue.get();
    }

    /**
     * Builders here come only from serializable(), so this is always true; in NeoForge a type
     * built with builder() and no serializer gives false.
     */
    public boolean isSerializable() {
        return serializer != null;
    }

    public Tag write(T value, HolderLookup.Provider provider) {
        return serializer.write(value, provider);
    }

    public T read(Tag tag, HolderLookup.Provider provider) {
        return serializer.read(tag, provider);
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    private interface Serializer<T> {
        Tag write(T value, HolderLookup.Provider provider);

        T read(Tag tag, HolderLookup.Provider provider);
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private Serializer<T> serializer;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
