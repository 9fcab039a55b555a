// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.inventory;

import net.minecraft.world.item.trading.MerchantOffers;

/** A villager's trading screen: the offers shown to the player. */
public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;

    public MerchantMenu(int containerId, MerchantOffers offers) {
        super(containerId);
        this.offers = offers;
    }

    public MerchantOffers getOffers() {
        return offers;
    }
}
