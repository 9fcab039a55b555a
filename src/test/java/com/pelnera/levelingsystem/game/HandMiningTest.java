package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12 Hand mining. STR mastery 10 unlocks the Ore Breaker I track passive (coal and iron ores,
 * and stone), 15 Ore Breaker II (gold, diamond...). The award is settled on the next server tick.
 */
class HandMiningTest {
    private static final String STR = "solslevelingsystem:str";

    /** J12: a natural coal ore mined bare-handed with Ore Breaker I pays one tenth of STR mastery. */
    @Test
    void miningATaggedOreByHandPaysStrMastery(@TempDir Path run) throws Exception {
        GameSession session = miner(run, "Miner", 10);
        long before = session.data().getMasteryExperienceTenths(STR);
        assertEquals(List.of("Mined coal_ore, dropped 1 item(s)", "Ticked 1 (game time 1)"),
                session.run("mine coal_ore", "tick 1"));
        assertEquals(before + 1, session.data().getMasteryExperienceTenths(STR));
    }

    @Test
    void placedBlocksStoneToolsAndLockedTiersPayNothing(@TempDir Path run) throws Exception {
        GameSession session = miner(run, "Digger", 10);
        long before = session.data().getMasteryExperienceTenths(STR);
        session.run("place coal_ore", "mine coal_ore", "tick 1");
        assertEquals("Mined stone, dropped 1 item(s)", session.run("mine stone", "tick 1").get(0));
        assertEquals("Mined gold_ore, dropped 0 item(s)", session.run("mine gold_ore", "tick 1").get(0));
        session.run("hold iron_pickaxe", "mine iron_ore", "tick 1");
        assertEquals(before, session.data().getMasteryExperienceTenths(STR));

        session.run("hold air", "mine coal_ore", "tick 1");
        assertEquals(before + 1, session.data().getMasteryExperienceTenths(STR), "the placed record was used up");
    }

    @Test
    void withoutTheTrackPassiveHandsNeitherHarvestNorPay(@TempDir Path run) throws Exception {
        GameSession session = miner(run, "Novice", 9);
        long before = session.data().getMasteryExperienceTenths(STR);
        assertEquals("Mined coal_ore, dropped 0 item(s)", session.run("mine coal_ore", "tick 1").get(0));
        assertEquals(before, session.data().getMasteryExperienceTenths(STR));
    }

    /** The first 20 blocks of a type in the hour pay, then every fifth. */
    @Test
    void aBlockTypePaysForTwentyThenEveryFifth(@TempDir Path run) throws Exception {
        GameSession session = miner(run, "Quarry", 10);
        long before = session.data().getMasteryExperienceTenths(STR);
        for (int i = 0; i < 24; i++) {
            session.run("mine iron_ore", "tick 1");
        }
        assertEquals(before + 20, session.data().getMasteryExperienceTenths(STR));
        session.run("mine iron_ore", "tick 1");
        assertEquals(before + 21, session.data().getMasteryExperienceTenths(STR));
    }

    private static GameSession miner(Path run, String name, int strLevel) throws Exception {
        GameSession session = new GameSession(run, name);
        session.run("/sol leveling admin setmastery " + name + " str " + strLevel);
        return session;
    }
}
