// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** A plain loot table: each roll yields a copy of every listed stack. */
public class LootTable {
    private final List<ItemStack> drops;

    public LootTable(List<ItemStack> drops) {
        this.drops = List.copyOf(drops);
    }

    /** Rolls the table, then passes the loot through every global loot modifier. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        getRandomItemsRaw(context, createStackSplitter(context.getLevel(), loot::add));
        for (IGlobalLootModifier modifier : LootModifierManager.getAllLootMods()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }

    /** Rolls the table without global loot modifiers. */
    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        for (ItemStack drop : drops) {
            output.accept(drop.copy());
        }
    }

    /** Passes stacks on split to at most their item's stack size. */
    public static Consumer<ItemStack> createStackSplitter(ServerLevel level, Consumer<ItemStack> output) {
        return stack -> {
            int left = stack.getCount();
            int max = Math.max(1, stack.getMaxStackSize());
            while (left > 0) {
                int part = Math.min(left, max);
                output.accept(stack.copyWithCount(part));
                left -= part;
            }
        };
    }
}
