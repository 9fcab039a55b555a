package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.api.change.LevelingChangeListener;
import com.pelnera.levelingsystem.api.change.PlayerLevelChange;
import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KillExperienceTest {

    /** J2: a killed mob pays player XP. */
    @Test
    void killingAMobPaysPlayerExperience(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Killer");
        String zombie = session.spawn("zombie");
        session.run("hold diamond_sword");
        assertTrue(session.run("attack " + zombie + " 5").contains("zombie #" + zombie + " died"));
        assertTrue(session.data().getPlayerExperience() > 0);
    }

    /**
     * The wither's declared 50 XP adds (√50 − √5) / 5 ≈ 0.97 to the threat term, so the award is
     * √300 × threat 3 (capped: 1 + 0.6 attack + 0.45 speed + 0.97) × boss 3 × encounter 1.18 = 184
     * (126 without the declared XP). That lifts level 1 to 3 (60 + 120 XP): 6 aptitude points, the
     * event, API listeners, public level. Each 184 XP kill costs 8 of the type's 20 tokens (25 XP a
     * token): two withers pay in full, the third finds 4 of 8 tokens and pays half.
     */
    @Test
    void witherKillsPayDeclaredExperienceLevelUpAndDrainTheTokenBucket(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Killer");
        List<String> changes = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(PlayerLevelChangedEvent.class, event -> changes.add("event "
                + event.getOldLevel() + ">" + event.getNewLevel() + " +" + event.getAptitudePointsGranted()));
        LevelingApi.addChangeListener(new LevelingChangeListener() {
            @Override
            public void onPlayerLevelChanged(PlayerLevelChange change) {
                changes.add("api " + change.getOldLevel() + ">" + change.getNewLevel()
                        + " +" + change.getAptitudePointsDelta());
            }
        });
        Map<UUID, Integer> publicLevels = new HashMap<>();
        LevelingNetwork.installClientHandler(new LevelingNetwork.ClientHandler() {
            @Override
            public void acceptPublicLevels(Map<UUID, Integer> levels, boolean replace) {
                publicLevels.putAll(levels);
            }

            @Override
            public void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection) {
            }

            @Override
            public void acceptRespecQuote(RespecQuote quote) {
            }

            @Override
            public void acceptTransaction(TransactionResult.Status status, long revision) {
            }
        });
        session.run("hold diamond_sword");
        List<Long> awards = new ArrayList<>();
        for (int kill = 0; kill < 3; kill++) {
            long before = session.data().getPlayerExperience();
            session.run("attack " + session.spawn("wither") + " 100");
            awards.add(session.data().getPlayerExperience() - before);
            if (kill == 0) {
                assertEquals(List.of("event 1>3 +6", "api 1>3 +6"), changes);
                assertEquals(6, session.data().getEarnedEntitlement());
                assertEquals(3, publicLevels.get(session.player().getUUID()));
            }
        }
        assertEquals(List.of(184L, 184L, 92L), awards);
    }

    /**
     * A zombie (7 XP) hit by two players pays each by their share of its 20 health: Killer's one
     * sword hit (7) earns 2, Helper's two hits (7, then the last 6) earn 5.
     */
    @Test
    void aSharedKillPaysEachPlayerByDamageShare(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Killer");
        String zombie = session.spawn("zombie");
        session.run("join Helper", "hold diamond_sword", "as Helper hold diamond_sword", "attack " + zombie,
                "as Helper attack " + zombie + " 2");
        ServerPlayer helper = session.game().server().getPlayerList().getPlayerByName("Helper");
        assertEquals(List.of(2L, 5L), List.of(session.data().getPlayerExperience(),
                PlayerProgressCapability.get(helper).orElseThrow().getPlayerExperience()));
    }

    /** A zombie pays 7 from a natural spawn, a quarter (2) from a spawner and nothing from a command. */
    @Test
    void theSpawnOriginScalesTheAward(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Killer");
        session.run("hold diamond_sword", "attack " + session.spawn("zombie command") + " 5");
        assertEquals(0L, session.data().getPlayerExperience());
        session.run("attack " + session.spawn("zombie spawner") + " 5");
        assertEquals(2L, session.data().getPlayerExperience());
        session.run("attack " + session.spawn("zombie") + " 5");
        assertEquals(9L, session.data().getPlayerExperience());
    }
}
