// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.serialization;

import com.google.gson.JsonObject;

import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Reads a value from the fields of a JSON object and writes it back into one. */
public abstract class MapCodec<A> {
    public abstract A decode(JsonObject json);

    /** One field of a record codec, read from the record with the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
