// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/** A tab-list entry: the player's profile and skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        this.skin = DefaultPlayerSkin.get(profile.getId());
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
