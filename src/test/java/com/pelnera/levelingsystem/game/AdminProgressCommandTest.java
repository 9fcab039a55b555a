/*
 * Runs admin commands through a test game session and checks both the changes to the player's
 * progress and the audit lines that each change writes. The audit list is captured before any
 * command runs. The data object is read between commands, so it shows the result of each command
 * as soon as it has run.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminProgressCommandTest {
    private static final String WEAPON = "solslevelingsystem:weapon";

    /** J15: help lists the commands; each admin change is applied and leaves an audit line. */
    @Test
    void adminCommandsChangeProgressWithAnAuditLine(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Admined");
        // Capture starts before any command, so the list collects every audit line written from
        // here on.
        List<String> audit = AuditLog.capture();
        List<String> help = session.run("/sol leveling admin help");
        // Help prints 12 lines, and the last one is the reload command.
        assertEquals(12, help.size());
        assertTrue(help.get(11).contains("/sol leveling admin reload"));
        // The same data object is read after each command, so the checks below see each change
        // right away.
        PlayerProgressData data = session.data();

        // addxp adds to the current amount, and setxp replaces it.
        session.run("/sol leveling admin addxp Admined 500");
        assertEquals(500L, data.getPlayerExperience());
        session.run("/sol leveling admin setxp Admined 100");
        assertEquals(100L, data.getPlayerExperience());
        session.run("/sol leveling admin setlevel Admined 10");
        assertEquals(10, data.playerLevel(50));
        // The short name weap resolves to the full weapon mastery id, which is the id the audit
        // line records.
        session.run("/sol leveling admin setmastery Admined weap 3");
        assertEquals(3, data.masteryLevel(WEAPON, 30));
        // The entitlement is read first so that the grant can be checked as an increase of exactly
        // 5.
        int points = data.getEarnedEntitlement();
        session.run("/sol leveling admin grantpoints Admined 5");
        assertEquals(points + 5, data.getEarnedEntitlement());
        // reset all clears player experience, earned points and mastery experience together.
        session.run("/sol leveling admin reset Admined all");
        assertEquals(0L, data.getPlayerExperience());
        assertEquals(0, data.getEarnedEntitlement());
        assertEquals(0L, data.getMasteryExperienceTenths(WEAPON));

        // Each audit line ends with the target's name and UUID.
        String id = " on Admined (" + session.player().getUUID() + ")";
        // Help writes no audit line: there is exactly one line for each change, in the order the
        // commands ran.
        assertEquals(List.of("Admined performed addxp 500" + id, "Admined performed setxp 100" + id,
                "Admined performed setlevel 10" + id, "Admined performed setmastery " + WEAPON + " 3" + id,
                "Admined performed grantpoints 5" + id, "Admined performed reset all" + id), audit);
    }
}
