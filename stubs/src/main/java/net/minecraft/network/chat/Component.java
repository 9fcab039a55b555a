// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

/** A piece of chat text: a literal string or a translation key with arguments, plus appended parts. */
public interface Component extends Message {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    /** The literal text, or the key (for a translatable), without appended parts. */
    String getContentsText();

    List<Component> getSiblings();

    /** A changeable copy of this text with its appended parts. */
    MutableComponent copy();

    /** The whole text: this part and every appended part. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(getContentsText());
        for (Component sibling : getSiblings()) {
            b.append(sibling.getString());
        }
        return b.toString();
    }

}
