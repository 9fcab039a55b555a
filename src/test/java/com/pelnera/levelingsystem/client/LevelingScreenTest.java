package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J21: the leveling screen, opened as a player opens it, and its overview tab. */
class LevelingScreenTest {

    /** J21: the Y key, the mod's button in the inventory and the open packet each open the screen. */
    @Test
    void theKeyTheInventoryButtonAndTheOpenPacketOpenTheScreen(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Opener");
        session.run("key y");
        assertEquals("Screen LevelingScreen:", session.run("screen").get(0));

        session.run("press escape", "key e");
        List<String> inventory = session.run("screen");
        assertEquals("Screen InventoryScreen:", inventory.get(0));
        String button = inventory.stream().filter(line -> line.contains("leveling_atlas.png")).findFirst().orElseThrow();
        session.run(Drawn.clickOn(button));
        assertEquals("Screen LevelingScreen:", session.run("screen").get(0));

        session.run("press escape");
        assertEquals(List.of("No screen is open"), session.run("screen"));
        session.run("/sol leveling open");
        assertEquals("Screen LevelingScreen:", session.run("screen").get(0));
    }

    /**
     * The overview shows the level and its XP bar (151 of 300: 127 of the bar's 254 px), the
     * survival streak after five eligible minutes, the build (2 HP ranks: +1.5 max health), the
     * recent gains by source (the admin's award by its id, not as a mob kill) and the masteries.
     */
    @Test
    void theOverviewShowsLevelExperienceStreakBuildAndMasteries(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Overseer");
        session.run("/sol leveling admin setlevel Overseer 5", "/sol leveling admin addxp Overseer 150",
                "/sol leveling admin setmastery Overseer weap 4");
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of(AptitudeIds.HP, 2));
        String zombie = session.spawn("zombie");
        session.run("hurt 1 - " + zombie, "tick 6000");
        // The screen's own data request and the resync after the allocation share the server's
        // 500 ms read interval: a person opens the screen later than that.
        Thread.sleep(500L);
        session.run("key y");

        List<String> frame = session.run("screen");
        List<String> texts = Drawn.strings(frame);
        assertTrue(texts.containsAll(List.of("Level 5/50", "Survival: 5m (active)", "Player Level 5/50",
                "EXP 151 / 300", "Active survival", "+1 EXP", "admin", "+150 EXP", "21.5 HP", "+1.5 from leveling",
                "Strength Mastery", "Weapon Mastery", "Ranged Mastery")), texts.toString());
        assertTrue(frame.stream().anyMatch(line -> line.startsWith("  fill 77,153 127x7 ")), frame.toString());
        assertEquals(List.of("Lv. 1/30", "Lv. 4/30", "Lv. 1/30"),
                texts.stream().filter(text -> text.startsWith("Lv. ")).toList());
    }
}
