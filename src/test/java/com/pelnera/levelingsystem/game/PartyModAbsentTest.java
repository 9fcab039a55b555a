package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.partysystem.party.Party;
import com.pelnera.partysystem.party.PartyManager;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20 without the party mod: its own JVM, since the mod looks for the party mod once a run. */
class PartyModAbsentTest {

    /** A party the party mod's classes hold counts for nothing while that mod is not loaded. */
    @Test
    void withoutThePartyModTheKillerKeepsTheAward(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Loner");
        ServerPlayer friend = PartyExperienceTest.join(session, "Bystander", 3.5);
        Party party = PartyManager.getInstance().createParty(session.player().getUUID());
        PartyManager.getInstance().join(party, friend.getUUID());
        session.run("hold diamond_sword");

        PartyExperienceTest.kill(session);
        assertEquals(7L, session.data().getPlayerExperience());
        assertEquals(0L, PartyExperienceTest.experience(friend));
    }
}
