package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminRepairCommandTest {

    /**
     * J16: with stored ranks above the earned points (as old data can hold), the audit reports it,
     * the preview shows the trim from the last aptitude back and changes nothing, and apply makes it;
     * debugmob reports a mob's award without paying it.
     */
    @Test
    void reconcileAuditAndDebugMob(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Repaired");
        session.run("/sol leveling admin grantpoints Repaired 4");
        PlayerProgressData data = session.data();
        AptitudeAllocation stored = AptitudeAllocation.sanitized(Map.of(HP, 3, LUCK, 3), 50);
        data.setAllocation(stored, 50);

        assertTrue(session.run("/sol leveling admin audit Repaired").get(0).contains("allocation exceeds entitlement"));
        String preview = session.run("/sol leveling admin reconcile preview Repaired").get(0);
        assertTrue(preview.contains("allocation 6 -> 4; " + LUCK + " 3 -> 1"), preview);
        assertEquals(stored, data.getAllocation());

        session.run("/sol leveling admin reconcile apply Repaired");
        assertEquals(AptitudeAllocation.sanitized(Map.of(HP, 3, LUCK, 1), 50), data.getAllocation());
        assertTrue(session.run("/sol leveling admin audit Repaired").get(0).contains("OK (revision"));

        String zombie = session.spawn("zombie");
        List<String> debug = session.run("/sol leveling admin debugmob " + zombie);
        // Award 7: raw √20 × threat 1.55 = 6.932, rounded.
        assertTrue(debug.get(0).matches(".*\\b7\\b.*\\b6\\.932\\b.*"), debug.get(0));
        assertEquals(0L, data.getPlayerExperience());
        assertTrue(session.game().entity(Integer.parseInt(zombie)).isAlive());
    }
}
