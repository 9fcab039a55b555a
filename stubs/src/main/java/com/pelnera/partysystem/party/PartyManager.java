// Stand-in for the party mod's class of this name (solspartysystem), for the leveling mod's reflection; not the real one.
package com.pelnera.partysystem.party;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The server's parties. The party mod's players form them by its commands; here a test calls createParty and join. */
public final class PartyManager {
    private static final PartyManager INSTANCE = new PartyManager();
    private final List<Party> parties = new ArrayList<>();

    public static PartyManager getInstance() {
        return INSTANCE;
    }

    /** A new party led by the player, who leaves any party they were in. */
    public Party createParty(UUID leader) {
        Party party = new Party(UUID.randomUUID());
        join(party, leader);
        parties.add(party);
        return party;
    }

    /** The player leaves any other party and joins this one. */
    public void join(Party party, UUID player) {
        Party old = getPlayerParty(player);
        if (old != null) {
            old.members.remove(player);
        }
        party.members.add(player);
    }

    public Party getPlayerParty(UUID player) {
        for (Party party : parties) {
            if (party.members.contains(player)) {
                return party;
            }
        }
        return null;
    }

    public boolean areInSameParty(UUID first, UUID second) {
        Party party = getPlayerParty(first);
        return party != null && party.members.contains(second);
    }
}
