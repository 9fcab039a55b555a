package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEF;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEX;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.INT_SCHOLAR;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.DOWNGRADE;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.TOGGLE;
import static com.pelnera.levelingsystem.core.passive.VitalityPassiveAction.UPGRADE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.DexterityPassiveRules;
import com.pelnera.levelingsystem.core.passive.LuckPassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.core.transaction.TransactionResult.Status;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AptitudePassiveTest {
    private static final String GUARDED = DefensePassiveRules.GUARDED;

    private ServerAnswers answers;
    private GameSession session;

    /** A player at the level, with the ranks committed. */
    private void start(Path run, String name, int level, Map<String, Integer> ranks) throws Exception {
        session = new GameSession(run, name);
        answers = ServerAnswers.install();
        session.run("/sol leveling admin setlevel " + name + " " + level);
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.commitAllocation(revision, ranks));
        assertEquals(Status.SUCCESS, answers.status);
    }

    private Status act(String passive, VitalityPassiveAction action) throws InterruptedException {
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.changeVitalityPassive(passive, action, revision));
        return answers.status;
    }

    private float damageTaken(String hurt) {
        float before = session.player().getHealth();
        session.run(hurt);
        return before - session.player().getHealth();
    }

    /** J8: a passive is upgraded within its requirements, switched off and on, and downgraded. */
    @Test
    void passiveUpgradesTogglesAndDowngrades(@TempDir Path run) throws Exception {
        start(run, "Learner", 10, Map.of(DEF, 14)); // Guarded I: DEF 14, player level 7

        assertEquals(Status.SUCCESS, act(GUARDED, UPGRADE));
        assertEquals(1, session.data().getAptitudePassiveLevel(GUARDED));
        assertEquals(Status.SUCCESS, act(GUARDED, TOGGLE));
        assertFalse(session.data().isAptitudePassiveEnabled(GUARDED));
        assertEquals(Status.SUCCESS, act(GUARDED, TOGGLE));
        assertEquals(Status.SUCCESS, act(GUARDED, DOWNGRADE));
        assertEquals(0, session.data().getAptitudePassiveLevel(GUARDED));
    }

    /** Short of the rank or of the player level, an upgrade is refused; so is a stale revision. */
    @Test
    void unmetRequirementsAndStaleRevisionsAreRefused(@TempDir Path run) throws Exception {
        start(run, "Unready", 6, Map.of(DEF, 14)); // Guarded I needs player level 7

        assertEquals(Status.PASSIVE_REQUIREMENTS, act(GUARDED, UPGRADE));
        session.run("/sol leveling admin setlevel Unready 12");
        assertEquals(Status.SUCCESS, act(GUARDED, UPGRADE));
        assertEquals(Status.PASSIVE_REQUIREMENTS, act(GUARDED, UPGRADE)); // Guarded II needs DEF 20
        long stale = session.data().getRevision() - 1;
        answers.send(() -> LevelingNetwork.changeVitalityPassive(GUARDED, DOWNGRADE, stale));
        assertEquals(Status.STALE_REVISION, answers.status);

        assertEquals(1, session.data().getAptitudePassiveLevel(GUARDED));
    }

    /** Defense: Last Bastion takes 6% off a mob's hit below 30% health, and nothing once switched off. */
    @Test
    void defenseLastBastionSoftensHitsAtLowHealth(@TempDir Path run) throws Exception {
        start(run, "Bastion", 14, Map.of(DEF, 22)); // Last Bastion I: DEF 22, player level 14
        act(DefensePassiveRules.LAST_BASTION, UPGRADE);
        String zombie = session.spawn("zombie");
        session.run("hurt 15");

        float softened = damageTaken("hurt 2 - " + zombie);
        act(DefensePassiveRules.LAST_BASTION, TOGGLE);
        float full = damageTaken("hurt 2 - " + zombie);

        assertEquals(full * 0.94F, softened, 1e-4F);
    }

    /** Vitality: Adaptive Physique takes 6% off environmental (lava) damage and nothing off other hits. */
    @Test
    void vitalityAdaptivePhysiqueSoftensLava(@TempDir Path run) throws Exception {
        start(run, "Hardy", 16, Map.of(HP, 24)); // Adaptive Physique I: HP 24, player level 16
        act(VitalityPassiveRules.ADAPTIVE_PHYSIQUE, UPGRADE);

        assertEquals(9.4F, damageTaken("hurt 10 minecraft:lava"), 1e-4F);
        assertEquals(10.0F, damageTaken("hurt 10"), 1e-4F);
    }

    /** Dexterity: Flow State builds a stack per 60 ticks of sprinting, each 1% more speed and 0.5% attack speed. */
    @Test
    void dexterityFlowStateBuildsWhileSprinting(@TempDir Path run) throws Exception {
        start(run, "Runner", 22, Map.of(DEX, 28)); // Flow State I: DEX 28, player level 22
        act(DexterityPassiveRules.FLOW_STATE, UPGRADE);

        session.run("sprint on", "walk 130");

        assertEquals(0.1 * 1.084 * 1.02, session.player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(4.0 * 1.056 * 1.01, session.player().getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
    }

    /** Intellect: scholar ranks add vanilla XP; at INT 50 a zombie's 5 XP become 6. */
    @Test
    void intellectRanksAddVanillaXp(@TempDir Path run) throws Exception {
        start(run, "Scholar", 20, Map.of(INT_SCHOLAR, 50));
        session.run("hold diamond_sword");
        String zombie = session.spawn("zombie");

        session.run("attack " + zombie + " 10");

        assertEquals(6, session.player().totalExperience);
    }

    /** Luck: Overconfidence V may fire on a kill (50%), speeding the player up by 10% for its time. */
    @Test
    void luckOverconfidenceFiresOnAKill(@TempDir Path run) throws Exception {
        start(run, "Bold", 50, Map.of(LUCK, 45)); // Overconfidence V: LUCK 45, player level 44
        for (int level = 1; level <= 5; level++) {
            assertEquals(Status.SUCCESS, act(LuckPassiveRules.OVERCONFIDENCE, UPGRADE));
        }
        session.run("hold diamond_sword");

        // 20 kills fit the zombie's full-credit token bucket; none firing has odds of 1 in 10^6.
        for (int kill = 0; kill < 20 && session.player().getAttributeValue(Attributes.MOVEMENT_SPEED) < 0.11; kill++) {
            session.run("attack " + session.spawn("zombie") + " 10");
        }

        assertEquals(0.11, session.player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }
}
