// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Function;

/** Turns a value into JSON and back. */
public interface Codec<A> {
    A decode(JsonElement json);

    static <A> Codec<A> of(Function<JsonElement, A> decoder, Function<A, JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public A decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }

    /** This codec stored under one field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject json) {
                if (!json.has(name)) {
                    throw new IllegalArgumentException("No key " + name + " in " + json);
                }
                return self.decode(json.get(name));
            }
        };
    }
}
