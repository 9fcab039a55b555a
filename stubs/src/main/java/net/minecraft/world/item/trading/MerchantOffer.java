// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: a cost paid for a result, with a special price difference added to the cost's count. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack result;
    private int specialPriceDiff;

    public MerchantOffer(ItemStack baseCostA, ItemStack result) {
        this.baseCostA = baseCostA;
        this.result = result;
    }

    /** The cost as paid now: the base count plus the special price difference, held between 1 and the stack size. */
    public ItemStack getCostA() {
        if (baseCostA.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int count = Math.max(1, Math.min(baseCostA.getCount() + specialPriceDiff, baseCostA.getMaxStackSize()));
        return baseCostA.copyWithCount(count);
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void setSpecialPriceDiff(int specialPriceDiff) {
        this.specialPriceDiff = specialPriceDiff;
    }

    public void addToSpecialPriceDiff(int amount) {
        this.specialPriceDiff += amount;
    }
}
