// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

/** Reflective field lookup by name (names are used as given; there is no remapping here). */
public class ObfuscationReflectionHelper {
    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to find field " + fieldName + " on " + clazz.getName(), e);
        }
    }
}
