// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.Set;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

/** A player as the client sees it: its skin and the skin layers it shows (all by default). */
public abstract class AbstractClientPlayer extends Player {
    private final Set<PlayerModelPart> shownParts = EnumSet.allOf(PlayerModelPart.class);

    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(getUUID());
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return shownParts.contains(part);
    }
}
