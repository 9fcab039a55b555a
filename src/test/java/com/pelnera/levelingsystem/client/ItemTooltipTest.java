package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.game.GameSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J27 Item tooltips. In the survival inventory (its panel at 232,97 on the 640x360 screen) the held
 * item sits in the first hotbar slot, at 240,239; the mouse over it shows the item's tooltip.
 */
class ItemTooltipTest {
    private GameSession session;

    @AfterEach
    void leave() {
        if (session != null) {
            session.game().stop();
        }
    }

    /** J27: a sword's tooltip names its class and the mastery it trains. */
    @Test
    void aWeaponsTooltipNamesItsClassAndMastery(@TempDir Path run) throws Exception {
        session = new GameSession(run, "Smith");
        assertEquals(List.of(
                "  tooltip 260,235 \"item.minecraft.diamond_sword | Melee weapon | Trains Weapon mastery\""),
                tooltips("diamond_sword"));
    }

    /** An item of no class gets no lines, not even blank ones. */
    @Test
    void anItemOfNoClassGetsNoLines(@TempDir Path run) throws Exception {
        session = new GameSession(run, "Hoarder");
        assertEquals(List.of("  tooltip 260,235 \"item.minecraft.stick\""), tooltips("stick"));
    }

    /** The tooltips drawn with the item held and the mouse over its slot in the inventory. */
    private List<String> tooltips(String item) {
        return session.run("hold " + item, "tick 1", "key e", "move 248 247", "screen").stream()
                .filter(line -> line.startsWith("  tooltip ")).toList();
    }
}
