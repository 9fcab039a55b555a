/*
 * Two tests open another player's screen through the inspect command and read the printed frames
 * through Drawn, clicking tabs and buttons at the positions it parses. The first test gives the
 * target a known level and allocation on the server and opens the Aptitudes tab. It then checks
 * that the rank buttons are drawn disabled and that clicking them changes neither the target's
 * data nor the viewer's. The second test gives the two players different held items, so the
 * Masteries tab shows which one it reads.
 */
package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: the inspect view, another player's screen, read-only. */
class InspectViewTest {
    /**
     * Colour code that a disabled button's printed text line contains; the checks below match it
     * as a substring.
     */
    private static final String DISABLED = "#FF596869";

    /**
     * J25: inspecting another player (level 7, Vitality 3) opens their screen with the rank
     * controls disabled, no Confirm and a read-only footer; clicks on - and + change nothing.
     */
    @Test
    void inspectingAnotherPlayerOpensTheirScreenReadOnly(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Inspector");
        session.run("join Inspected", "/sol leveling admin setlevel Inspected 7");
        ServerPlayer target = session.game().server().getPlayerList().getPlayerByName("Inspected");
        PlayerProgressData targetData = PlayerProgressCapability.get(target).orElseThrow();
        // The allocation is built and committed directly on the server, so the value expected at
        // the end is known exactly; with a category cap of 50, 3 HP ranks stay 3.
        AptitudeAllocation built = AptitudeAllocation.sanitized(Map.of(AptitudeIds.HP, 3), 50);
        // Passing the target's current revision lets the commit apply.
        LevelingService.INSTANCE.commitFreeAllocation(target, built, targetData.getRevision());
        session.run("/sol leveling inspect Inspected");

        List<String> frame = session.run("screen");
        // The header shows the inspected player's name and level 7, not the viewer's.
        assertTrue(Drawn.strings(frame).containsAll(List.of("Inspected", "Level 7/50", "Player Level 7/50")),
                frame.toString());
        frame = session.run(Drawn.click(frame, "Aptitudes"), "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 3/50", "Read-only view")), frame.toString());
        // allMatch holds on an empty list, so this alone does not prove buttons exist; the get(0)
        // and get(1) below fail if fewer are drawn.
        assertTrue(Drawn.texts(frame, "+").stream().allMatch(line -> line.contains(DISABLED))
                && Drawn.texts(frame, "-").stream().allMatch(line -> line.contains(DISABLED)), frame.toString());
        assertFalse(Drawn.strings(frame).contains("Confirm"));

        String minus = Drawn.clickOn(Drawn.texts(frame, "-").get(0));
        // The first minus and the second plus, which may belong to different rows.
        String plus = Drawn.clickOn(Drawn.texts(frame, "+").get(1));
        frame = session.run(minus, "press escape", plus, "press escape", "screen");
        // After both clicks the drawn ranks and points are still the target's.
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 3/50", "Rank 0/50", "Points: 15")), frame.toString());
        assertFalse(Drawn.strings(frame).stream().anyMatch(text -> text.contains("->")), frame.toString());
        // The target's stored allocation still equals the committed one.
        assertEquals(built, targetData.getAllocation());
        // The viewer's own allocation spent nothing either.
        assertEquals(0, session.data().getAllocation().spent());
    }

    /** The held-item line names what the inspected player holds, not what the viewer holds. */
    @Test
    void theInspectViewNamesTheInspectedPlayersHeldItem(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Inspector");
        // The two players hold different items, so the held-item line shows whose data the view
        // reads.
        session.run("join Inspected", "as Inspected hold diamond_sword", "hold bow", "/sol leveling inspect Inspected");
        List<String> frame = session.run("screen");
        // The first drawn "Masteries" text is taken as the tab to click.
        frame = session.run(Drawn.clickOn(Drawn.texts(frame, "Masteries").get(0)), "screen");
        assertTrue(Drawn.strings(frame).contains("Held: item.minecraft.diamond_sword"), frame.toString());
    }
}
