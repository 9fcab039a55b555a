package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.UPGRADE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.core.transaction.TransactionResult.Status;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.solsrelic.config.RelicConfig;
import com.solsrelic.handler.CritDamageHandler;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RelicCritFatefulStrikeTest {

    /**
     * J20: with the relic mod (its stand-in) loaded, a Fortunate hit of Fateful Strike V multiplies by the
     * relic crit multiplier (1 + crit damage 1.0) plus the 0.5 relic bonus, 2.5, instead of its own 2.0,
     * and records the crit for the relic mod.
     */
    @Test
    void aFortunateHitUsesTheRelicCritMultiplier(@TempDir Path run) throws Exception {
        RelicConfig.set(true, true, 0.2, 1.0);
        GameSession session = new GameSession(run, "Fated", "solsrelicsystem");
        ServerAnswers answers = ServerAnswers.install();
        session.run("/sol leveling admin setlevel Fated 50");
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.commitAllocation(revision, Map.of(LUCK, 42))); // Fateful Strike V
        assertEquals(Status.SUCCESS, answers.status);
        for (int level = 1; level <= 5; level++) {
            long current = session.data().getRevision();
            answers.send(() -> LevelingNetwork.changeVitalityPassive(LuckPassiveRules.FATEFUL_STRIKE, UPGRADE, current));
            assertEquals(Status.SUCCESS, answers.status);
        }
        session.run("hold diamond_sword");

        // Each swing is Fortunate at 15%: none in 100 has odds of 1 in 10^7.
        UUID id = session.player().getUUID();
        for (int swing = 0; swing < 100 && !CritDamageHandler.recentCrits.containsKey(id); swing++) {
            session.run("attack " + session.spawn("wither"));
        }

        CritDamageHandler.CritInfo crit = CritDamageHandler.recentCrits.get(id);
        assertNotNull(crit);
        assertEquals(2.5, crit.multiplier, 1e-9);
        assertEquals(crit.originalDamage * 2.5F, crit.finalDamage, 1e-4);
    }
}
