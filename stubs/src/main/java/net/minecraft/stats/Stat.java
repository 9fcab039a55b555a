// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "Stat{" + type.getRegistry().getKey(value) + "}";
    }
}
