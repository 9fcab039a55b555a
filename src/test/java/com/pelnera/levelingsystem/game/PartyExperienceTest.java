package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.partysystem.party.Party;
import com.pelnera.partysystem.party.PartyManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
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

    /** Another player joins beside the first (z is their distance along the z axis), as the game joins a player. */
    static ServerPlayer join(GameSession session, String name, double z) {
        MinecraftServer server = session.game().server();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPos(0.5, 64.0, z);
        player.setOnGround(true);
        server.getPlayerList().add(player);
        server.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    static void kill(GameSession session) {
        session.run("attack " + ServerAnswers.spawned(session.run("spawn zombie")) + " 5");
    }

    static long experience(ServerPlayer player) {
        return PlayerProgressCapability.get(player).orElseThrow().getPlayerExperience();
    }
}
