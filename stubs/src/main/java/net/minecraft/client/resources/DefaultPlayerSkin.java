// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The skin a player without a downloaded one gets: wide or slim, chosen from the UUID. */
public class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = skin("wide/steve", PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM = skin("slim/alex", PlayerSkin.Model.SLIM);

    private static PlayerSkin skin(String path, PlayerSkin.Model model) {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + path + ".png"),
                null, null, null, model, true);
    }

    public static PlayerSkin get(UUID id) {
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
