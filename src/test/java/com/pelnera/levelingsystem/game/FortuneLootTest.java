package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J13 Fortune bonus loot, through the global loot modifier fortune_bonus_roll: each point of the
 * killer's luck gives a 10% chance of one more roll of the table, up to 50%. The stand-in's mob
 * tables drop one item a roll, so a bonus roll shows as 2 items.
 */
class FortuneLootTest {

    /** J13: 50 Luck ranks give 2 luck, a 20% chance of a second roll. */
    @Test
    void luckFromTheLuckAptitudeSometimesRollsTheTableAgain(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Lucky");
        session.run("/sol leveling admin setlevel Lucky 50");
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of("solslevelingsystem:luck", 50));
        assertEquals(2.0, session.player().getAttributeValue(Attributes.LUCK), 1e-6);
        Map<Integer, Integer> drops = kill(session, 200);
        assertEquals(200, drops.getOrDefault(1, 0) + drops.getOrDefault(2, 0), drops.toString());
        assertTrue(drops.getOrDefault(2, 0) >= 12 && drops.getOrDefault(2, 0) <= 75, drops.toString());
    }

    @Test
    void noLuckNoBonusAndTheChanceStopsAtHalf(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Plain");
        assertEquals(Map.of(1, 100), kill(session, 100));

        session.player().getAttribute(Attributes.LUCK).setBaseValue(10.0);
        Map<Integer, Integer> drops = kill(session, 200);
        assertEquals(200, drops.getOrDefault(1, 0) + drops.getOrDefault(2, 0), drops.toString());
        assertTrue(drops.getOrDefault(2, 0) >= 60 && drops.getOrDefault(2, 0) <= 140, drops.toString());
    }

    /** Kills zombies with a sword; counts the kills by the number of items each dropped. */
    private static Map<Integer, Integer> kill(GameSession session, int times) {
        Map<Integer, Integer> byCount = new TreeMap<>();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, LivingDropsEvent.class,
                event -> byCount.merge(event.getDrops().size(), 1, Integer::sum));
        session.run("hold diamond_sword");
        for (int i = 0; i < times; i++) {
            session.run("attack " + session.spawn("zombie") + " 5");
        }
        return byCount;
    }
}
