// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) {
    }

    @Override
    public String getAsString() {
        return "END";
    }
}
