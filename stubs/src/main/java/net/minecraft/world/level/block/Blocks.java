// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Some of the game's blocks, registered in BuiltInRegistries.BLOCK under their vanilla ids. */
public class Blocks {
    public static final Block AIR = register("air", 0.0F);
    public static final Block STONE = register("stone", 1.5F);
    public static final Block DEEPSLATE = register("deepslate", 3.0F);
    public static final Block DIRT = register("dirt", 0.5F);
    public static final Block GRASS_BLOCK = register("grass_block", 0.6F);
    public static final Block COBBLESTONE = register("cobblestone", 2.0F);
    public static final Block OAK_LOG = register("oak_log", 2.0F);
    public static final Block OAK_LEAVES = register("oak_leaves", 0.2F);
    public static final Block COAL_ORE = register("coal_ore", 3.0F);
    public static final Block IRON_ORE = register("iron_ore", 3.0F);
    public static final Block GOLD_ORE = register("gold_ore", 3.0F);
    public static final Block DIAMOND_ORE = register("diamond_ore", 3.0F);
    public static final Block EMERALD_ORE = register("emerald_ore", 3.0F);
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", 30.0F);
    public static final Block OBSIDIAN = register("obsidian", 50.0F);
    public static final Block BEDROCK = register("bedrock", -1.0F);
    public static final Block SCAFFOLDING = register("scaffolding", 0.0F);

    private static Block register(String id, float destroyTime) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), new Block(destroyTime));
    }
}
