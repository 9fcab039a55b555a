package com.pelnera.levelingsystem.client;

import static com.pelnera.levelingsystem.core.passive.DefensePassiveRules.GUARDED;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveRules.RECUPERATION;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveRules.VITAL_OVERFLOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AptitudeDetailPageTest {
    private static final String BAD = "FFD86F68";

    private GameSession session;

    /** A level 20 player with the ranks committed, on the aptitude's detail page opened by Y. */
    private void openTree(Path run, String name, String aptitudeId, int rank, String title) throws Exception {
        session = new GameSession(run, name);
        session.run("/sol leveling admin setlevel " + name + " 20");
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of(aptitudeId, rank));
        later();
        session.run("key y");
        click("Aptitudes");
        click(title);
    }

    @AfterEach
    void leave() {
        session.game().stop();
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

    private List<String> frame() {
        return session.run("screen");
    }

    private void click(String text) {
        session.run(Drawn.click(frame(), text));
    }

    /** Clicks the passive's node: its name is centred 42 px under the top of the 36 px node (6 px a character). */
    private void clickNode(String name, int button) {
        String[] at = Drawn.text(frame(), name).trim().split("[ ,]");
        int x = Integer.parseInt(at[1]) + 3 * name.length();
        session.run("click " + x + " " + (Integer.parseInt(at[2]) - 20) + " " + button);
    }

    private static boolean drawn(List<String> frame, String text) {
        return Drawn.strings(frame).contains(text);
    }

    private static String tooltip(List<String> frame) {
        return frame.stream().filter(line -> line.startsWith("  tooltip ")).findFirst().orElse("");
    }

    /** J23: a double click learns a passive, its ON/OFF switch turns it off, a double right-click unlearns it. */
    @Test
    void doubleClicksRaiseAndLowerAPassiveAndTheSwitchTogglesIt(@TempDir Path run) throws Exception {
        openTree(run, "Grower", AptitudeIds.HP, 6, "Vitality");
        clickNode("Recuperation", 0);
        clickNode("Recuperation", 0);
        assertEquals(1, session.data().getAptitudePassiveLevel(RECUPERATION));
        assertTrue(drawn(frame(), "1/5"));
        later();
        click("ON");
        assertFalse(session.data().isAptitudePassiveEnabled(RECUPERATION));
        assertTrue(drawn(frame(), "OFF"));
        later();
        clickNode("Recuperation", 1);
        clickNode("Recuperation", 1);
        assertEquals(0, session.data().getAptitudePassiveLevel(RECUPERATION));
    }

    /**
     * A node whose rank is not met takes no click and says why; a single click only arms the upgrade,
     * and a second click after the 450 ms window arms it again instead of sending.
     */
    @Test
    void lockedNodesAndSlowClicksSendNothing(@TempDir Path run) throws Exception {
        openTree(run, "Hesitant", AptitudeIds.HP, 6, "Vitality");
        clickNode("Vital Overflow", 0);
        clickNode("Vital Overflow", 0);
        List<String> frame = frame();
        assertEquals(0, session.data().getAptitudePassiveLevel(VITAL_OVERFLOW));
        assertTrue(Drawn.text(frame, "Vitality 12").contains(" #" + BAD + " "));
        assertTrue(tooltip(frame).contains("Requirements not met | Cannot downgrade"), tooltip(frame));
        assertFalse(drawn(frame, "Passive requirements not met.")); // no request went out

        clickNode("Recuperation", 0);
        assertTrue(drawn(frame(), "Click again to upgrade Recuperation"));
        Thread.sleep(500L);
        clickNode("Recuperation", 0);
        assertEquals(0, session.data().getAptitudePassiveLevel(RECUPERATION));
    }

    /** Held Shift, the tooltip names the next level's requirements; after a blow it shows Guarded recharging. */
    @Test
    void theTooltipShowsRequirementsAndTheCooldown(@TempDir Path run) throws Exception {
        session = new GameSession(run, "Guard");
        session.run("/sol leveling admin setlevel Guard 20");
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of(AptitudeIds.DEF, 14));
        later();
        LevelingNetwork.changeVitalityPassive(GUARDED, VitalityPassiveAction.UPGRADE, session.data().getRevision());
        later();
        session.run("hurt 5", "key y", "sneak on");
        click("Aptitudes");
        click("Fortitude");
        clickNode("Guarded", 0); // Guarded II is out of reach: the click only moves the mouse there
        String tooltip = tooltip(frame());
        assertTrue(tooltip.matches(".*\\| Status: Cooldown 1[12]s \\|.*"), tooltip);
        assertTrue(tooltip.contains("| Needs Fortitude 20 and player Lv. 12 for level | 2."), tooltip);
        assertTrue(tooltip.contains("| Details | Now: -"), tooltip);
    }
}
