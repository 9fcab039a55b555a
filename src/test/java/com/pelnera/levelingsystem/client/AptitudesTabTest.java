package com.pelnera.levelingsystem.client;

import static com.pelnera.levelingsystem.client.Drawn.clickOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.VanillaExperience;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: the Aptitudes tab's rank preview, the allocation modal and the respec modals. */
class AptitudesTabTest {
    private static final String DISABLED = "#FF596869";

    /** The ranks committed on the server, without the zero ones. */
    private static Map<String, Integer> ranks(GameSession session) {
        Map<String, Integer> ranks = new TreeMap<>(session.data().getAllocation().asMap());
        ranks.values().removeIf(rank -> rank == 0);
        return ranks;
    }

    /** Level 5 (12 points), optionally with Vitality ranks and vanilla XP; the screen opened on the Aptitudes tab. */
    private static GameSession onAptitudesTab(Path run, String name, int vitality, int vanillaXp) throws Exception {
        GameSession session = new GameSession(run, name);
        session.run("/sol leveling admin setlevel " + name + " 5");
        if (vitality > 0) {
            LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of(AptitudeIds.HP, vitality));
            // The screen's data request shares the server's 500 ms read interval with the resync.
            Thread.sleep(500L);
        }
        session.player().giveExperiencePoints(vanillaXp);
        session.run("key y");
        session.run(Drawn.click(session.run("screen"), "Aptitudes"));
        return session;
    }

    /** J22: - and + preview ranks against the points left; Confirm and the modal's Confirm commit them. */
    @Test
    void previewedRanksAreConfirmedInTheModalAndCommitted(@TempDir Path run) throws Exception {
        GameSession session = onAptitudesTab(run, "Allocator", 0, 0);
        List<String> frame = session.run("screen");
        String vitalityPlus = clickOn(Drawn.texts(frame, "+").get(0));
        session.run(vitalityPlus, vitalityPlus, vitalityPlus, clickOn(Drawn.texts(frame, "-").get(0)),
                clickOn(Drawn.texts(frame, "+").get(1)));

        frame = session.run("screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 2/50", "Rank 1/50", "Points: 12 -> 9",
                "Allocation preview: 9 points left")), frame.toString());
        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Confirm Allocation", "HP: 0 -> 2", "DEF: 0 -> 1",
                "Spending points is free.")), frame.toString());
        assertEquals(Map.of(), ranks(session));

        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        assertEquals(Map.of(AptitudeIds.HP, 2, AptitudeIds.DEF, 1), ranks(session));
        assertTrue(Drawn.strings(frame).contains("Points: 9"), frame.toString());
    }

    /**
     * J22: lowering Vitality from 4 to 2 turns Confirm into Respec; the server's quote (100 + 25 a
     * refunded rank + 5 a level = 175 XP) is shown, and confirming pays it and lowers the rank.
     */
    @Test
    void aRespecIsQuotedThenConfirmedAndPaidInVanillaXp(@TempDir Path run) throws Exception {
        GameSession session = onAptitudesTab(run, "Respecer", 4, 500);
        List<String> frame = session.run("screen");
        String vitalityMinus = clickOn(Drawn.texts(frame, "-").get(0));
        frame = session.run(vitalityMinus, vitalityMinus, "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Points: 8 -> 10", "Respec preview: 10 points left")),
                frame.toString());

        frame = session.run(Drawn.click(frame, "Respec"), "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Confirm Respec", "HP: 4 -> 2", "Cost: 175 XP")),
                frame.toString());
        assertEquals(Map.of(AptitudeIds.HP, 4), ranks(session));

        session.run(Drawn.click(frame, "Confirm"));
        assertEquals(Map.of(AptitudeIds.HP, 2), ranks(session));
        assertEquals(325, VanillaExperience.available(session.player()));
    }

    /**
     * With nothing changed Clear and Confirm are disabled and a click opens no modal; with no
     * points left + is disabled; Cancel closes the modal and commits nothing.
     */
    @Test
    void disabledControlsAndCancelCommitNothing(@TempDir Path run) throws Exception {
        GameSession session = onAptitudesTab(run, "Undecided", 0, 0);
        List<String> frame = session.run("screen");
        assertTrue(Drawn.text(frame, "Confirm").contains(DISABLED) && Drawn.text(frame, "Clear").contains(DISABLED));
        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        assertFalse(Drawn.strings(frame).contains("Confirm Allocation"));

        String vitalityPlus = clickOn(Drawn.texts(frame, "+").get(0));
        for (int rank = 0; rank < 12; rank++) {
            session.run(vitalityPlus);
        }
        frame = session.run("screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 12/50", "Points: 12 -> 0")), frame.toString());
        assertTrue(Drawn.texts(frame, "+").stream().allMatch(line -> line.contains(DISABLED)), frame.toString());

        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        frame = session.run(Drawn.click(frame, "Cancel"), "screen");
        assertFalse(Drawn.strings(frame).contains("Confirm Allocation"));
        assertEquals(Map.of(), ranks(session));
    }

    /**
     * The server's refusals show on the screen and change nothing: a respec the player's vanilla
     * XP cannot pay, and an allocation in combat.
     */
    @Test
    void refusedRequestsShowTheServersMessageAndKeepTheRanks(@TempDir Path run) throws Exception {
        GameSession session = onAptitudesTab(run, "Refused", 4, 0);
        List<String> frame = session.run("screen");
        frame = session.run(clickOn(Drawn.texts(frame, "-").get(0)), "screen");
        frame = session.run(Drawn.click(frame, "Respec"), "screen");
        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        assertTrue(Drawn.strings(frame).contains("Not enough experience for the respec."), frame.toString());
        assertFalse(Drawn.strings(frame).contains("Confirm Respec"));
        assertEquals(Map.of(AptitudeIds.HP, 4), ranks(session));

        // Damage closes the screen (it ends meditation); it is opened again in combat.
        session.run("hurt 1 - " + session.spawn("zombie"), "key y");
        frame = session.run(Drawn.click(session.run("screen"), "Aptitudes"), "screen");
        frame = session.run(clickOn(Drawn.texts(frame, "+").get(1)), "screen");
        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        Thread.sleep(260L); // past the server's 250 ms interval after the quote request
        frame = session.run(Drawn.click(frame, "Confirm"), "screen");
        assertTrue(Drawn.strings(frame).contains("You cannot do that in combat."), frame.toString());
        assertEquals(Map.of(AptitudeIds.HP, 4), ranks(session));
    }
}
