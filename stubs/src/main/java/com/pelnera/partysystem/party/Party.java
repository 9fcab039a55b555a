// Stand-in for the party mod's class of this name (solspartysystem), for the leveling mod's reflection; not the real one.
package com.pelnera.partysystem.party;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** A party: its id, its members and its own shared-XP switch (on when made). */
public final class Party {
    final Set<UUID> members = new LinkedHashSet<>();
    private final UUID partyId;
    private boolean sharedExp = true;

    Party(UUID partyId) {
        this.partyId = partyId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public Collection<UUID> getMemberIds() {
        return Collections.unmodifiableSet(members);
    }

    public boolean isSharedExpEnabled() {
        return sharedExp;
    }

    public void setSharedExpEnabled(boolean enabled) {
        sharedExp = enabled;
    }
}
