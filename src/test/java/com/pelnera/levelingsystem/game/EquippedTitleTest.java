package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.titlesystem.capability.TitleCapability;
import com.pelnera.titlesystem.title.TitleDefinition;
import com.pelnera.titlesystem.title.TitleRegistry;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EquippedTitleTest {

    /** J20: with the title mod (its stand-in) loaded, the snapshot the screen shows carries the equipped title. */
    @Test
    void theSnapshotCarriesTheEquippedTitle(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Titled", "solstitlesystem");
        ClientRecorder client = ClientRecorder.install();
        TitleRegistry.getInstance().register(new TitleDefinition(3, "Dragonslayer"));

        TitleCapability.get(session.player()).orElseThrow().setEquippedTitleId(3);
        session.run("/sol leveling open");
        assertEquals("Dragonslayer", client.snapshot.getDisplayData().getEquippedTitle());

        TitleCapability.get(session.player()).orElseThrow().setEquippedTitleId(-1);
        session.run("/sol leveling open");
        assertEquals("", client.snapshot.getDisplayData().getEquippedTitle());
    }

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
}
