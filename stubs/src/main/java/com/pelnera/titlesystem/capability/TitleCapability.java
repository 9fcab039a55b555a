// Stand-in for the title mod's class of this name (solstitlesystem), for the leveling mod's reflection; not the real one.
package com.pelnera.titlesystem.capability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Each player's title data, made on first use. The title mod's players equip a title from its own
 * screen; here a test calls get(player) and setEquippedTitleId.
 */
public final class TitleCapability {
    private static final Map<UUID, IPlayerTitleData> DATA = new ConcurrentHashMap<>();

    private TitleCapability() {
    }

    public static Optional<IPlayerTitleData> get(Player player) {
        return player == null ? Optional.empty()
                : Optional.of(DATA.computeIfAbsent(player.getUUID(), id -> new Data()));
    }

    private static final class Data implements IPlayerTitleData {
        private int equipped = -1;

        @Override
        public int getEquippedTitleId() {
            return equipped;
        }

        @Override
        public void setEquippedTitleId(int id) {
            equipped = id;
        }
    }
}
