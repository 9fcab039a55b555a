/*
 * Drives the public LevelingApi from outside the player's own actions and checks what it reports
 * back. A fresh GameSession supplies one player; listeners on NeoForge.EVENT_BUS and one
 * LevelingChangeListener append to a single list, so the final assertion checks both which changes
 * were heard and in what order. The listener is removed before the last award, which is why that
 * award shows up only as a bus event. The luck commit goes through ServerAnswers, and the raised
 * chance it produces is read back through the API.
 */
package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.api.LevelingSnapshot;
import com.pelnera.levelingsystem.api.change.AptitudeChange;
import com.pelnera.levelingsystem.api.change.LevelingChangeListener;
import com.pelnera.levelingsystem.api.change.MasteryLevelChange;
import com.pelnera.levelingsystem.api.change.PlayerLevelChange;
import com.pelnera.levelingsystem.api.event.AptitudeChangedEvent;
import com.pelnera.levelingsystem.api.event.MasteryLevelChangedEvent;
import com.pelnera.levelingsystem.api.event.PlayerLevelChangedEvent;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelingApiTest {
    /**
     * Mastery id used both for the award call and as the key into the snapshot's mastery level
     * map.
     */
    private static final String RANGE = "solslevelingsystem:range";

    /**
     * J19: another mod awards player and mastery XP and reads the snapshot, recent activity and
     * the luck-raised state chance; each change reaches the bus events and the API listeners, and a
     * removed listener hears no more.
     */
    @Test
    void anotherModAwardsReadsAndHearsChanges(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Integrator");
        ServerAnswers answers = ServerAnswers.install();
        UUID id = session.player().getUUID();
        // A concurrent list, so appends from the listeners and the test's final read need no
        // locking of their own.
        List<String> heard = new CopyOnWriteArrayList<>();
        NeoForge.EVENT_BUS.addListener(PlayerLevelChangedEvent.class,
                event -> heard.add("event level " + event.getOldLevel() + ">" + event.getNewLevel()));
        // Records the mastery id with old and new level, matched later as "event
        // solslevelingsystem:range 1>2".
        NeoForge.EVENT_BUS.addListener(MasteryLevelChangedEvent.class, event -> heard.add("event "
                + event.getMasteryId() + " " + event.getOldLevel() + ">" + event.getNewLevel()));
        // Only the new luck rank is recorded, so committing 5 luck ranks reads as "event luck 5".
        NeoForge.EVENT_BUS.addListener(AptitudeChangedEvent.class,
                event -> heard.add("event luck " + event.getNewAllocation().luck()));
        // Kept in a variable so the same instance can be passed to removeChangeListener; the bus
        // listeners stay registered for the whole test.
        LevelingChangeListener listener = new LevelingChangeListener() {
            @Override
            public void onPlayerLevelChanged(PlayerLevelChange change) {
                heard.add("api level " + change.getOldLevel() + ">" + change.getNewLevel());
            }

            @Override
            public void onMasteryLevelChanged(MasteryLevelChange change) {
                heard.add("api " + change.getMasteryId() + " " + change.getOldLevel() + ">" + change.getNewLevel());
            }

            @Override
            public void onAptitudeChanged(AptitudeChange change) {
                // getNewRanks is keyed by aptitude id, and LUCK is the statically imported id used
                // for the commit below.
                heard.add("api luck " + change.getNewRanks().get(LUCK));
            }
        };
        LevelingApi.addChangeListener(listener);

        assertTrue(LevelingApi.awardPlayerExperience(id, 180L, "othermod:quest")); // 60 + 120: level 3
        assertTrue(LevelingApi.awardMasteryExperienceTenths(id, RANGE, 1500L, "othermod:quest")); // 150 XP: level 2
        // Read after both awards, so it must show level 3, mastery level 2 and the quest as the
        // newest entry in the recent list.
        LevelingSnapshot snapshot = LevelingApi.getSnapshot(id).orElseThrow();
        assertEquals(3, snapshot.getPlayerLevel());
        assertEquals(2, snapshot.getMasteryLevels().get(RANGE));
        assertEquals("othermod:quest", snapshot.getRecentPlayer().get(0).getSourceId());
        // Recent entries store tenths, so the 180 XP award appears as 1800.
        assertEquals(1800L, snapshot.getRecentPlayer().get(0).getAmountTenths());
        // The player awarded moments ago counts as active within 60 seconds; a random UUID that
        // never joined does not.
        assertTrue(LevelingApi.isRecentlyActive(id, 60_000L));
        assertFalse(LevelingApi.isRecentlyActive(UUID.randomUUID(), 60_000L));

        // The allocation commit carries the revision current at this point.
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.commitAllocation(revision, Map.of(LUCK, 5)));
        // With 5 luck ranks committed, a base chance of 0.2 must come back strictly higher.
        assertTrue(LevelingApi.adjustStateApplicationChance(id, 0.2) > 0.2);

        LevelingApi.removeChangeListener(listener);
        // 240 more XP lifts level 3 to 4, but only the bus listener is still registered to hear
        // it.
        LevelingApi.awardPlayerExperience(id, 240L, "othermod:quest"); // level 4
        // Each change is heard first as the bus event, then by the API listener; the level 4
        // change ends the list with no API entry.
        assertEquals(List.of("event level 1>3", "api level 1>3", "event " + RANGE + " 1>2", "api " + RANGE + " 1>2",
                "event luck 5", "api luck 5", "event level 3>4"), heard);
    }
}
