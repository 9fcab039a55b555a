// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A merchant's list of trades. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
