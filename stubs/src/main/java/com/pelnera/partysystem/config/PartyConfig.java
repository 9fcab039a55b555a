// Stand-in for the party mod's class of this name (solspartysystem), for the leveling mod's reflection; not the real one.
package com.pelnera.partysystem.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The party mod's server config: whether parties may share XP, and within what radius. */
public final class PartyConfig {
    public static final Server SERVER = new Server(new ModConfigSpec.Builder());

    private PartyConfig() {
    }

    public static final class Server {
        public final ModConfigSpec.BooleanValue allowSharedExp;
        public final ModConfigSpec.IntValue sharedExpRadius;

        Server(ModConfigSpec.Builder builder) {
            allowSharedExp = builder.define("allowSharedExp", true);
            sharedExpRadius = builder.defineInRange("sharedExpRadius", 32, 0, 256);
        }
    }
}
