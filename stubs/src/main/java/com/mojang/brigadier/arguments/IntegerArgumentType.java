// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** Integer with inclusive bounds. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }


    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }


    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Integer must not be less than " + minimum + ", found " + result)).createWithContext(reader);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Integer must not be more than " + maximum + ", found " + result)).createWithContext(reader);
        }
        return result;
    }

    @Override
    public String toString() {
        // Always prints both bounds, unlike Brigadier, which prints integer() or integer(min) when
        // the bounds are the int limits.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
