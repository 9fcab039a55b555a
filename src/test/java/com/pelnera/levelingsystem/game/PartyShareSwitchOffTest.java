package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.game.PartyExperienceTest.experience;
import static com.pelnera.levelingsystem.game.PartyExperienceTest.join;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.partysystem.party.Party;
import com.pelnera.partysystem.party.PartyManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20 with this mod's party share switch off, which the common config reads once per process. */
class PartyShareSwitchOffTest {

    /** Members of a sharing party who both hit the kill keep their own shares: 2 and 5 of 7. */
    @Test
    void eachContributorKeepsTheirOwnShare(@TempDir Path run) throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/solslevelingsystem-common.toml"),
                "[party]\n\tsharePlayerKillExperience = false\n");
        GameSession session = new GameSession(run, "Leader", "solspartysystem");
        ServerPlayer friend = join(session, "Friend", 3.5);
        Party party = PartyManager.getInstance().createParty(session.player().getUUID());
        PartyManager.getInstance().join(party, friend.getUUID());
        String zombie = session.spawn("zombie");
        session.run("hold diamond_sword", "as Friend hold diamond_sword", "attack " + zombie,
                "as Friend attack " + zombie + " 2");
        assertEquals(2L, session.data().getPlayerExperience());
        assertEquals(5L, experience(friend));
    }
}
