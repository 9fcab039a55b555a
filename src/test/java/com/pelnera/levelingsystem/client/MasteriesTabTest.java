package com.pelnera.levelingsystem.client;

import static com.pelnera.levelingsystem.core.data.MasteryIds.STR;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_COUNTER;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_FLURRY;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_BODY;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_IRON_FISTS_I;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_PUMMEL;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_TITAN_HANDS;
import static com.pelnera.levelingsystem.core.passive.PassiveCatalog.STR_UNBREAKABLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MasteriesTabTest {
    private GameSession session;

    /** A player with the STR mastery at the level, holding the item, on the Masteries tab opened by Y. */
    private void openTab(Path run, String name, int strLevel, String item) throws Exception {
        session = new GameSession(run, name);
        session.run("/sol leveling admin setmastery " + name + " str " + strLevel, "hold " + item);
        later();
        session.run("key y");
        session.run(Drawn.clickOn(Drawn.texts(frame(), "Masteries").get(0))); // the tab, drawn before the section title
    }

    /** The STR tree, scrolled down five notches so that its five rows (not the capstone) are in view. */
    private void openStrengthTree() {
        click("Strength Mastery");
        session.run("scroll -1", "scroll -1", "scroll -1", "scroll -1", "scroll -1");
    }

    /**
     * Play until the client's view has caught up with the server, a second at a time: the server takes
     * one change per 250 ms and one data request per 500 ms, and resends the data a second after the
     * client acknowledges newly unlocked passives (four at a time), at a tick.
     */
    private void later() throws InterruptedException {
        for (int second = 0; second < 10; second++) {
            Thread.sleep(1010L);
            session.run("tick 1");
            if (ClientLevelingState.getOwnSnapshot().getRevision() == session.data().getRevision()) {
                return;
            }
        }
    }

    /** Picks the options as the pick dialog does, a request after another. */
    private void pick(String... ids) throws InterruptedException {
        for (String id : ids) {
            LevelingNetwork.changeVitalityPassive(id, VitalityPassiveAction.SELECT, session.data().getRevision());
            Thread.sleep(260L);
        }
    }

    @AfterEach
    void leave() {
        session.game().stop();
    }

    private List<String> frame() {
        return session.run("screen");
    }

    private void click(String text) {
        session.run(Drawn.click(frame(), text));
    }

    private static boolean drawn(List<String> frame, String text) {
        return Drawn.strings(frame).contains(text);
    }

    private static String tooltip(List<String> frame) {
        return frame.stream().filter(line -> line.startsWith("  tooltip ")).findFirst().orElse("");
    }

    /** J24: the tab classes the held sword; an option picked and confirmed in the dialog is the server's choice. */
    @Test
    void theHeldItemIsClassedAndAConfirmedPickReachesTheServer(@TempDir Path run) throws Exception {
        openTab(run, "Smith", 10, "diamond_sword");
        List<String> tab = frame();
        assertTrue(drawn(tab, "Class: Melee"));
        assertTrue(tab.stream().anyMatch(line -> line.matches("\\s*item .* minecraft:diamond_sword x1")));
        openStrengthTree();
        click("Iron Fists I");
        assertTrue(drawn(frame(), "This seals Flurry."));
        click("Confirm");
        assertEquals(STR_IRON_FISTS_I, session.data().selectedMasteryOption(STR + "#0"));
        assertTrue(Drawn.text(frame(), "Iron Fists I").contains(" #FFF5E2AC ")); // the chosen node's name
    }

    /**
     * Only the lowest open row takes a pick: a later row and the capstone take no click and say why;
     * a dialog cancelled picks nothing.
     */
    @Test
    void onlyTheNextRowOpensThePickDialog(@TempDir Path run) throws Exception {
        openTab(run, "Climber", 30, "air");
        openStrengthTree();
        click("Haymaker");
        List<String> frame = frame();
        assertFalse(drawn(frame, "Pick Lv. 10 Passive"));
        assertTrue(tooltip(frame).contains("| Pick the Lv. 5 tier first. |"));
        click("Flurry");
        click("Cancel");
        session.run("scroll 1", "scroll 1", "scroll 1", "scroll 1", "scroll 1");
        click("Awakening · Titan Hands");
        assertTrue(tooltip(frame()).contains("| Pick a passive in every tier first. |"));
        assertTrue(session.data().isMasteryPassiveEnabled(STR_TITAN_HANDS));
        assertEquals(Map.of(), session.data().copyMasteryRowChoices());
    }

    /**
     * The reset button takes no click with nothing picked; with a pick its dialog names the cost in
     * levels, refuses while the player has fewer, and confirmed, clears the picks for the levels.
     */
    @Test
    void resettingThePicksIsPaidInLevels(@TempDir Path run) throws Exception {
        openTab(run, "Undoer", 10, "air");
        click("Strength Mastery");
        click("Nothing to reset");
        assertFalse(drawn(frame(), "Reset Strength Picks"));
        pick(STR_FLURRY);
        session.player().giveExperienceLevels(3);
        later();
        click("Reset (4 levels)");
        List<String> dialog = frame();
        assertTrue(drawn(dialog, "Not enough XP levels."));
        assertTrue(Drawn.text(dialog, "Confirm").contains(" #FF596869 ")); // drawn disabled
        session.player().giveExperienceLevels(1);
        session.run("tick 1");
        assertTrue(drawn(frame(), "Cost: 4 levels (you have 4)"));
        click("Confirm");
        assertEquals(Map.of(), session.data().copyMasteryRowChoices());
        assertEquals(0, session.player().experienceLevel);
    }

    /** With every row picked at level 30 the capstone card toggles the capstone off. */
    @Test
    void theCapstoneCardTogglesTheCapstone(@TempDir Path run) throws Exception {
        openTab(run, "Titan", 30, "air");
        pick(STR_FLURRY, STR_IRON_BODY, STR_PUMMEL, STR_COUNTER, STR_UNBREAKABLE);
        later();
        click("Strength Mastery");
        click("Awakening · Titan Hands");
        assertFalse(session.data().isMasteryPassiveEnabled(STR_TITAN_HANDS));
        assertTrue(tooltip(frame()).contains("| Click to toggle on or off | Inactive |"));
    }
}
