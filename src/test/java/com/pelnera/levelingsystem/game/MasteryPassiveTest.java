package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.MasteryIds.STR;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_ADRENALINE;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_COUNTER;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_FLURRY;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_HAYMAKER;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_BODY;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_FISTS_I;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_ORE_BREAKER_I;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_PUMMEL;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_TITAN_HANDS;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_UNBREAKABLE;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.RESET_MASTERY;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.SELECT;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.TOGGLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult.Status;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MasteryPassiveTest {
    private Client client;
    private GameSession session;

    /** A player with the STR mastery at the level, and the client end that records what it gets. */
    private void start(Path run, String name, int strLevel) throws Exception {
        session = new GameSession(run, name);
        client = new Client();
        LevelingNetwork.installClientHandler(client);
        session.run("/sol leveling admin setmastery " + name + " str " + strLevel);
    }

    /** Sends the action as the screen does, after the server's request interval, and returns the answer. */
    private Status act(String id, VitalityPassiveAction action) throws InterruptedException {
        Thread.sleep(260L);
        client.status = null;
        long revision = session.data().getRevision();
        LevelingNetwork.changeVitalityPassive(id, action, revision);
        return client.status;
    }

    private Status select(String... ids) throws InterruptedException {
        Status status = null;
        for (String id : ids) {
            status = act(id, SELECT);
        }
        return status;
    }

    /** One bare-handed full-strength hit on a new zombie (no armor); returns the damage dealt. */
    private float hitOnce() {
        List<String> printed = session.run("attack " + session.spawn("zombie"));
        String health = printed.get(printed.size() - 1);
        return 20.0F - Float.parseFloat(health.substring(health.indexOf(": ") + 2, health.indexOf('/')));
    }

    /** J9: an option picked as the screen picks it acts in combat, and the client's snapshot shows it. */
    @Test
    void aChosenOptionActsInCombat(@TempDir Path run) throws Exception {
        start(run, "Chooser", 5);
        float before = hitOnce();
        assertEquals(Status.SUCCESS, act(STR_IRON_FISTS_I, SELECT));
        assertEquals(0.5F, hitOnce() - before, 1.0E-4F); // str_iron_fists_i_flat
        assertEquals(STR_IRON_FISTS_I, client.snapshot.getMasteryRowChoices().get(STR + "#0"));
    }

    /** A row opens at its mastery level and after the row before it; a chosen row is fixed; only choices are picked. */
    @Test
    void selectionFollowsLevelAndRowOrder(@TempDir Path run) throws Exception {
        start(run, "Picker", 9);
        assertEquals(Status.SUCCESS, act(STR_FLURRY, SELECT));
        assertEquals(Status.PASSIVE_REQUIREMENTS, act(STR_IRON_FISTS_I, SELECT)); // row 0 already chosen
        assertEquals(Status.PASSIVE_REQUIREMENTS, act(STR_HAYMAKER, SELECT)); // row 1 opens at 10
        session.run("/sol leveling admin setmastery Picker str 15");
        assertEquals(Status.PASSIVE_REQUIREMENTS, act(STR_ADRENALINE, SELECT)); // row 1 not chosen yet
        assertEquals(Status.SUCCESS, act(STR_HAYMAKER, SELECT));
        assertEquals(Status.PASSIVE_REQUIREMENTS, act(STR_ORE_BREAKER_I, SELECT)); // a track passive
        assertEquals(Map.of(STR + "#0", STR_FLURRY, STR + "#1", STR_HAYMAKER), session.data().copyMasteryRowChoices());
    }

    /** SELECT and RESET_MASTERY on an aptitude passive the player could upgrade change nothing. */
    @Test
    void aptitudePassivesAreNeitherPickedNorReset(@TempDir Path run) throws Exception {
        start(run, "Aptitude", 5);
        session.run("/sol leveling admin setlevel Aptitude 10");
        Thread.sleep(260L);
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of(AptitudeIds.DEF, 14));
        assertEquals(Status.SUCCESS, client.status); // Guarded I is now within reach
        assertEquals(Status.INVALID_TARGET, act(DefensePassiveRules.GUARDED, SELECT));
        assertEquals(Status.INVALID_TARGET, act(DefensePassiveRules.GUARDED, RESET_MASTERY));
        assertEquals(0, session.data().getAptitudePassiveLevel(DefensePassiveRules.GUARDED));
    }

    /** The rows survive a relog; resetting them costs 2 + 2 per chosen row in vanilla levels, and opens row 0 again. */
    @Test
    void resettingTheRowsCostsLevels(@TempDir Path run) throws Exception {
        start(run, "Resetter", 10);
        assertEquals(Status.INVALID_TARGET, act(STR, RESET_MASTERY)); // nothing chosen
        assertEquals(Status.SUCCESS, select(STR_FLURRY, STR_HAYMAKER));
        session.run("relog");
        assertEquals(STR_HAYMAKER, session.data().selectedMasteryOption(STR + "#1"));
        session.player().giveExperienceLevels(5);
        assertEquals(Status.INSUFFICIENT_VANILLA_XP, act(STR, RESET_MASTERY)); // 6 levels
        assertEquals(2, session.data().countMasteryRowChoices(STR));
        session.player().giveExperienceLevels(2);
        assertEquals(Status.SUCCESS, act(STR, RESET_MASTERY));
        assertEquals(1, session.player().experienceLevel);
        assertEquals(Map.of(), client.snapshot.getMasteryRowChoices());
        assertEquals(Status.SUCCESS, act(STR_IRON_FISTS_I, SELECT));
    }

    /** With every STR row chosen at 30 the capstone adds its flat damage; toggled off, it stops. */
    @Test
    void theCapstoneActsUntilToggledOff(@TempDir Path run) throws Exception {
        start(run, "Titan", 30);
        assertEquals(Status.SUCCESS, select(STR_FLURRY, STR_IRON_BODY, STR_PUMMEL, STR_COUNTER, STR_UNBREAKABLE));
        float on = hitOnce();
        assertEquals(Status.SUCCESS, act(STR_TITAN_HANDS, TOGGLE));
        assertEquals(3.0F, on - hitOnce(), 1.0E-4F); // str_titan_hands_flat
    }

    /** A running passive cooldown reaches the client's snapshot: Haymaker's 5 s after a full-strength hit. */
    @Test
    void cooldownsReachTheClient(@TempDir Path run) throws Exception {
        start(run, "Cooler", 10);
        assertEquals(Status.SUCCESS, select(STR_IRON_FISTS_I, STR_HAYMAKER));
        hitOnce();
        Thread.sleep(260L);
        LevelingNetwork.requestOwnSnapshot();
        long left = client.snapshot.getPassiveCooldownRemainingMillis().getOrDefault(STR_HAYMAKER, 0L);
        assertTrue(left > 4000L && left <= 5000L, "haymaker cooldown " + left);
    }

    /** The client end: the last transaction answer and the last own snapshot, decoded from their packets. */
    private static final class Client implements LevelingNetwork.ClientHandler {
        Status status;
        LevelingSnapshot snapshot;

        @Override
        public void acceptSnapshot(LevelingSnapshot snapshot, boolean readOnly, Object connection) {
            if (!readOnly) {
                this.snapshot = snapshot;
            }
        }

        @Override
        public void acceptRespecQuote(RespecQuote quote) {
        }

        @Override
        public void acceptTransaction(Status status, long revision) {
            this.status = status;
        }
    }
}
