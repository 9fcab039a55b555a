// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A registered config: its type, spec and file name (relative to the config folder). */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
