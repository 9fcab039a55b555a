package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.titlesystem.capability.TitleCapability;
import com.pelnera.titlesystem.title.TitleDefinition;
import com.pelnera.titlesystem.title.TitleRegistry;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EquippedTitleTest {

    /**
     * With the title mod's tab in the survival inventory's tab row (the 176 px panel centred on the
     * 640x360 screen: left 232, top 97; its tab at 260,69), the leveling tab takes the next place, 28 px
     * on (alone it would take 260,69).
     */
    @Test
    void theInventoryButtonTakesTheTabAfterTheTitleTab(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Tabbed", "solstitlesystem");
        List<String> drawn = session.run("key e", "screen");
        assertTrue(drawn.contains("  sprite 288,69 26x28 minecraft:container/creative_inventory/tab_top_unselected_2 uv 0,0"),
                String.join("\n", drawn));
    }

    /**
     * J20: with the title mod (its stand-in) loaded, the leveling screen's header shows the equipped
     * title under the player's name; none when unequipped.
     */
    @Test
    void theScreenHeaderShowsTheEquippedTitle(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Herald", "solstitlesystem");
        TitleRegistry.getInstance().register(new TitleDefinition(4, "Wayfarer"));
        try {
            TitleCapability.get(session.player()).orElseThrow().setEquippedTitleId(4);
            List<String> drawn = session.run("key y", "tick 1", "screen");
            assertTrue(drawn.contains("  text 104,28 #FFE7E3D4 \"Herald\"")
                    && drawn.contains("  text 104,40 #FFD2AA6A \"Wayfarer\""), String.join("\n", drawn));

            TitleCapability.get(session.player()).orElseThrow().setEquippedTitleId(-1);
            // Reopened past the server's 500 ms interval for data requests, as a person would.
            Thread.sleep(510L);
            drawn = session.run("press escape", "key y", "tick 1", "screen");
            assertFalse(drawn.stream().anyMatch(line -> line.startsWith("  text 104,40 ")), String.join("\n", drawn));
        } finally {
            session.game().stop();
        }
    }
}
