// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

/** Looks keys up in the English table (assets/<namespace>/lang/en_us.json) and formats the arguments. */
public class I18n {
    private I18n() {
    }

    /** The translated text with its %s/%d arguments filled in; the key itself when it is unknown. */
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
