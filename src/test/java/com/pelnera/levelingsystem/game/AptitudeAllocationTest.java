/*
 * Drives one game session per test through the admin set-level and grant-points commands and the
 * client's commit-allocation request, then checks three things: the status and revision in the
 * server's answer, the allocation stored in the player's data, and the player's attributes.
 * ServerAnswers is installed before any request is sent so it can record the reply. Each commit
 * carries the revision the client last saw, so the tests read it from the player's data, or from
 * the previous answer, right before sending.
 */
package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEF;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEX;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.INT_SCHOLAR;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.LUCK;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.transaction.TransactionResult.Status;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AptitudeAllocationTest {

    /** J6: the client's allocation request commits the ranks, and the attributes follow them. */
    @Test
    void allocationCommitsRanksAndAttributesFollow(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Allocator");
        ServerAnswers answers = ServerAnswers.install();
        session.run("/sol leveling admin setlevel Allocator 50");
        // Read after the set-level command so the commit carries the revision current at that
        // moment; the second test shows an older one being refused as STALE_REVISION.
        long revision = session.data().getRevision();

        // The five branches add up to 80 ranks, which the level-50 budget must cover for this
        // commit to succeed.
        answers.send(() -> LevelingNetwork.commitAllocation(revision,
                Map.of(HP, 10, DEF, 20, DEX, 20, INT_SCHOLAR, 5, LUCK, 25)));

        assertEquals(Status.SUCCESS, answers.status);
        // A successful commit moves the revision on by exactly one.
        assertEquals(revision + 1, answers.revision);
        assertEquals(Map.of(HP, 10, DEF, 20, DEX, 20, INT_SCHOLAR, 5, LUCK, 25),
                session.data().getAllocation().asMap());
        ServerPlayer player = session.player();
        // Health: 8 ranks at 0.75 and 2 at 0.5; speed scales the base, attack speed the total.
        assertEquals(27.0, player.getAttributeValue(Attributes.MAX_HEALTH), 1e-9);
        assertEquals(2.0, player.getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(1.0, player.getAttributeValue(Attributes.ARMOR_TOUGHNESS), 1e-9);
        // Movement speed is the base 0.1 raised by 6% for these 20 DEX ranks.
        assertEquals(0.1 * 1.06, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // Attack speed is the total 4.0 raised by 4%.
        assertEquals(4.0 * 1.04, player.getAttributeValue(Attributes.ATTACK_SPEED), 1e-9);
        assertEquals(1.0, player.getAttributeValue(Attributes.LUCK), 1e-9);
    }

    /** Stale revision, over the earned budget, over the branch cap and a lowered rank are refused. */
    @Test
    void refusedRequestsLeaveTheAllocationAlone(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Refused");
        ServerAnswers answers = ServerAnswers.install();
        session.run("/sol leveling admin setlevel Refused 10"); // 9 * 150 / 49 = 27 points
        long start = session.data().getRevision();
        // This first commit spends 5 of the 27 points and sets the baseline that every later
        // refusal must leave in place.
        answers.send(() -> LevelingNetwork.commitAllocation(start, Map.of(HP, 5)));
        // Taken from the answer because the commit above advanced the revision.
        long revision = answers.revision;

        // One behind the current revision, so the request is refused before its ranks are looked
        // at.
        answers.send(() -> LevelingNetwork.commitAllocation(revision - 1, Map.of(HP, 6)));
        assertEquals(Status.STALE_REVISION, answers.status);
        // 5 + 23 = 28 ranks, one over the 27 points earned at level 10.
        answers.send(() -> LevelingNetwork.commitAllocation(revision, Map.of(HP, 5, DEF, 23)));
        assertEquals(Status.INSUFFICIENT_POINTS, answers.status);
        session.run("/sol leveling admin grantpoints Refused 100");
        // Re-read because granting points also changes the revision.
        long granted = session.data().getRevision();
        // With 100 extra points the budget is enough, but 51 exceeds the branch cap of 50.
        answers.send(() -> LevelingNetwork.commitAllocation(granted, Map.of(HP, 51)));
        assertEquals(Status.INVALID_TARGET, answers.status);
        // HP falls from 5 to 4; lowering a rank without a respec quote is refused, even though DEF
        // 1 alone would be affordable.
        answers.send(() -> LevelingNetwork.commitAllocation(granted, Map.of(HP, 4, DEF, 1)));
        assertEquals(Status.QUOTE_REQUIRED, answers.status);

        assertEquals(granted, answers.revision);
        assertEquals(granted, session.data().getRevision());
        // The stored allocation still equals the first commit, sanitized against the cap of 50.
        assertEquals(AptitudeAllocation.sanitized(Map.of(HP, 5), 50), session.data().getAllocation());
        // Worked: 20 + 5 × 0.75 = 23.75, so the refused requests changed no attributes either.
        assertEquals(20.0 + 5 * 0.75, session.player().getMaxHealth(), 1e-6);
    }

    /** A mob's hit locks allocation for the combat lock's seconds. */
    @Test
    void aMobHitLocksAllocation(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fighter");
        ServerAnswers answers = ServerAnswers.install();
        session.run("/sol leveling admin setlevel Fighter 10");
        String zombie = session.spawn("zombie");
        // The zombie hurts the player for 2, which starts the combat lock before the commit below.
        session.run("hurt 2 - " + zombie);
        long revision = session.data().getRevision();

        answers.send(() -> LevelingNetwork.commitAllocation(revision, Map.of(HP, 5)));

        assertEquals(Status.COMBAT_LOCKED, answers.status);
        assertEquals(revision, session.data().getRevision());
        // Nothing was spent, so the locked request changed neither the revision nor the ranks.
        assertEquals(0, session.data().getAllocation().spent());
    }
}
