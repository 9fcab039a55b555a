// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.ResourceLocation;

public class LootTableIdCondition {
    /** The table id a loot context reports when it does not know its table. */
    public static final ResourceLocation UNKNOWN_LOOT_TABLE =
            ResourceLocation.fromNamespaceAndPath("neoforge", "unknown_loot_table");
}
