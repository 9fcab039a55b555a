// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class Stats {
    public static final StatType<Block> BLOCK_MINED = Registry.register(BuiltInRegistries.STAT_TYPE,
            ResourceLocation.withDefaultNamespace("mined"), new StatType<>(BuiltInRegistries.BLOCK));

    private Stats() {
    }
}
