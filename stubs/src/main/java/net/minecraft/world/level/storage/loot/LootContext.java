// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** What a loot roll is made in: the level, the luck of whoever gets it, the random source and the table's id. */
public class LootContext {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final ServerLevel level;
    private final float luck;
    private final RandomSource random;
    private final ResourceLocation queriedLootTableId;

    public LootContext(ServerLevel level, float luck, RandomSource random, ResourceLocation queriedLootTableId) {
        this.level = level;
        this.luck = luck;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public float getLuck() {
        return luck;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    /** Looks values up in the registries created for their keys (a loot table registry under Registries.LOOT_TABLE). */
    public HolderLookup.Provider getResolver() {
        return REGISTRIES;
    }
}
