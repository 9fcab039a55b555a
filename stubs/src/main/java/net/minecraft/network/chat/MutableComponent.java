// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /**
     * Literal text as is; a translatable as its English text from the language table with %s, %1$s and %%
     * filled in, or (for a key the table lacks) its key followed by its arguments.
     */
    @Override
    public String getContentsText() {
        if (key == null) {
            return text;
        }
        if (Language.getInstance().has(key)) {
            return translate(Language.getInstance().getOrDefault(key));
        }
        // The game shows a missing key as the key itself, used as its own pattern; this stub shows
        // it as key[arg, arg] instead.
        if (args.length == 0) {
            return key;
        }
        StringBuilder b = new StringBuilder(key).append('[');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            b.append(i == 0 ? "" : ", ").append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return b.append(']').toString();
    }

    private String translate(String pattern) {
        StringBuilder b = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                b.append(c);
                continue;
            }
            int end = i + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
                end++;
            }
            if (pattern.charAt(i + 1) == '%') {
                b.append('%');
                i++;
            } else if (end == i + 1 && pattern.charAt(end) == 's') {
                b.append(argText(next++));
                i = end;
            } else if (end > i + 1 && pattern.startsWith("$s", end)) {
                b.append(argText(Integer.parseInt(pattern.substring(i + 1, end)) - 1));
                i = end + 1;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private String argText(int index) {
        // The game treats an argument index out of range as a format error and shows the raw
        // pattern; this stub puts an empty string in its place.
        if (index < 0 || index >= args.length) {
            return "";
        }
        return args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]);
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Formats do not count here, unlike the game, where two components with different styles
        // are not equal.
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        return getString();
    }

    /** Adds text formats (colours, bold, italic ...) to this part. */
    public MutableComponent withStyle(ChatFormatting format) {
        formats.add(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.formats.addAll(Arrays.asList(formats));
        return this;
    }
}
