// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import com.mojang.authlib.GameProfile;

/** The client's side of a server connection: the tab list of online players. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** Adds (or keeps) the tab-list entry for the profile. */
    public PlayerInfo addPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
