package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.partysystem.party.Party;
import com.pelnera.partysystem.party.PartyManager;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20 with the party mod (its stand-in) loaded: a zombie kill pays 7 XP, split over the party. */
class PartyExperienceTest {

    /** J20: a kill by one member pays the other member within range; outside a party it does not. */
    @Test
    void aPartyKillPaysTheOtherMemberInRange(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Leader", "solspartysystem");
        ServerPlayer friend = join(session, "Friend", 3.5);
        session.run("hold diamond_sword");

        kill(session);
        assertEquals(7L, session.data().getPlayerExperience());
        assertEquals(0L, experience(friend));

        Party party = PartyManager.getInstance().createParty(session.player().getUUID());
        PartyManager.getInstance().join(party, friend.getUUID());
        kill(session); // 7 split by id order: 4 to Leader, 3 to Friend
        assertEquals(11L, session.data().getPlayerExperience());
        assertEquals(3L, experience(friend));
    }

    /** The killer keeps the whole award when the party's sharing is off or the member is past its 32 blocks. */
    @Test
    void sharingOffOrOutOfRangeKeepsTheAwardSolo(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Hunter", "solspartysystem");
        ServerPlayer near = join(session, "Near", 3.5);
        ServerPlayer far = join(session, "Far", 40.5);
        Party party = PartyManager.getInstance().createParty(session.player().getUUID());
        PartyManager.getInstance().join(party, far.getUUID());
        session.run("hold diamond_sword");

        kill(session);
        assertEquals(7L, session.data().getPlayerExperience());
        assertEquals(0L, experience(far));

        PartyManager.getInstance().join(party, near.getUUID());
        party.setSharedExpEnabled(false);
        kill(session);
        assertEquals(14L, session.data().getPlayerExperience());
        assertEquals(0L, experience(near));
    }

    /** Another player joins beside the first and is moved to z (their distance along the z axis). */
    static ServerPlayer join(GameSession session, String name, double z) {
        session.run("join " + name);
        ServerPlayer player = session.game().server().getPlayerList().getPlayerByName(name);
        player.setPos(0.5, 64.0, z);
        return player;
    }

    static void kill(GameSession session) {
        session.run("attack " + session.spawn("zombie") + " 5");
    }

    static long experience(ServerPlayer player) {
        return PlayerProgressCapability.get(player).orElseThrow().getPlayerExperience();
    }
}
