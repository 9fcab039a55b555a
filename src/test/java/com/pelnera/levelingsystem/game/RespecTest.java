/*
 * Drives the respec flow end to end through a GameSession and the mod's network calls. Each test
 * builds a level-10 player with HP 10 and DEF 10 committed, asks the server for a quote to lower
 * DEF to 6, and then confirms that quote by nonce and expected revision. ServerAnswers is
 * installed as the client handler, so every request goes through answers.send, and the test then
 * reads the server's last status and quote from it. The cases are a paid respec, an unknown or
 * stale quote, and a quote the player's vanilla XP cannot pay yet.
 */
package com.pelnera.levelingsystem.game;

import static com.pelnera.levelingsystem.core.data.AptitudeIds.DEF;
import static com.pelnera.levelingsystem.core.data.AptitudeIds.HP;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.core.transaction.RespecQuote;
import com.pelnera.levelingsystem.core.transaction.TransactionResult.Status;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.VanillaExperience;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RespecTest {
    /**
     * The raw rank maps are what go over the network, while the sanitized copies below are what
     * the quote target and the stored allocation are compared against.
     */
    private static final Map<String, Integer> BUILD = Map.of(HP, 10, DEF, 10);
    private static final Map<String, Integer> LOWERED = Map.of(HP, 10, DEF, 6);
    private static final AptitudeAllocation BUILT = AptitudeAllocation.sanitized(BUILD, 50);
    private static final AptitudeAllocation LOWER = AptitudeAllocation.sanitized(LOWERED, 50);

    /** Level 10 (27 points), HP 10 and DEF 10 committed, and vanilla XP given as /xp add gives it. */
    private static GameSession builtPlayer(Path run, String name, ServerAnswers answers, int vanillaXp)
            throws Exception {
        GameSession session = new GameSession(run, name);
        // The game's client setup installs the client's own handler; the answers take its place.
        LevelingNetwork.installClientHandler(answers);
        session.run("/sol leveling admin setlevel " + name + " 10");
        // Read after setlevel, so that the commit carries the revision that is current at that
        // point.
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.commitAllocation(revision, BUILD));
        // Callers pass 500 or 200 here, and that balance is what the 250-XP quote is tested
        // against.
        session.player().giveExperiencePoints(vanillaXp);
        return session;
    }

    /**
     * J7: a quote answers with the vanilla-XP cost; confirming pays it and writes the lower ranks,
     * dropping a passive they no longer carry (Tempered Armor I needs DEF 8).
     */
    @Test
    void confirmedQuotePaysVanillaXpAndLowersRanks(@TempDir Path run) throws Exception {
        ServerAnswers answers = ServerAnswers.install();
        GameSession session = builtPlayer(run, "Respecer", answers, 500);
        long learned = session.data().getRevision();
        // Tempered Armor is learned first, so the respec has a passive to drop once DEF falls
        // below 8.
        answers.send(() -> LevelingNetwork.changeVitalityPassive(DefensePassiveRules.TEMPERED_ARMOR,
                VitalityPassiveAction.UPGRADE, learned));
        assertEquals(Status.SUCCESS, answers.status);
        // Re-read because the upgrade changed the revision, and the quote must be asked against
        // the current one.
        long revision = session.data().getRevision();

        answers.send(() -> LevelingNetwork.requestRespecQuote(revision, LOWERED));
        RespecQuote quote = answers.quote;
        // 100 + 25 per refunded rank (4) + 5 per player level (10)
        assertEquals(250, quote.getRawExperienceCost());
        assertEquals(LOWER, quote.getTarget());
        answers.send(() -> LevelingNetwork.confirmRespecQuote(quote.getNonce(), quote.getExpectedRevision()));

        assertEquals(Status.SUCCESS, answers.status);
        // One confirmed respec raises the revision by exactly one.
        assertEquals(revision + 1, session.data().getRevision());
        assertEquals(LOWER, session.data().getAllocation());
        // The 500 given, minus the 250 quoted, leaves 250.
        assertEquals(250, VanillaExperience.available(session.player()));
        // At DEF 6 the test expects 0.6 armor, and the Tempered Armor level is expected back at 0.
        assertEquals(0.6, session.player().getAttributeValue(Attributes.ARMOR), 1e-9);
        assertEquals(0, session.data().getAptitudePassiveLevel(DefensePassiveRules.TEMPERED_ARMOR));
    }

    /** An unknown nonce, and a quote made stale by a later change, are refused; a stale one is dropped. */
    @Test
    void staleOrUnknownQuotesAreRefused(@TempDir Path run) throws Exception {
        ServerAnswers answers = ServerAnswers.install();
        GameSession session = builtPlayer(run, "Stale", answers, 500);
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.requestRespecQuote(revision, LOWERED));
        RespecQuote quote = answers.quote;

        // A nonce the server never issued is answered as REPLAYED_QUOTE, the same status a used-up
        // quote gets below.
        answers.send(() -> LevelingNetwork.confirmRespecQuote("guessed", revision));
        assertEquals(Status.REPLAYED_QUOTE, answers.status);
        // Granting a point changes the data, so the revision moves past the one the quote was made
        // for.
        session.run("/sol leveling admin grantpoints Stale 1");
        long granted = session.data().getRevision();
        // Even though the current revision is sent, the quote made before the grant is refused as
        // STALE_REVISION. The retry below then gets REPLAYED_QUOTE, which shows that the refusal
        // also discarded the quote.
        answers.send(() -> LevelingNetwork.confirmRespecQuote(quote.getNonce(), granted));
        assertEquals(Status.STALE_REVISION, answers.status);
        answers.send(() -> LevelingNetwork.confirmRespecQuote(quote.getNonce(), granted));
        assertEquals(Status.REPLAYED_QUOTE, answers.status);

        // Nothing was charged or written: the revision is still the post-grant one, and both the
        // allocation and the 500 XP are untouched.
        assertEquals(granted, session.data().getRevision());
        assertEquals(BUILT, session.data().getAllocation());
        assertEquals(500, VanillaExperience.available(session.player()));
    }

    /** A quote the player's vanilla XP cannot pay charges nothing and stays open for a retry. */
    @Test
    void unaffordableQuoteStaysOpen(@TempDir Path run) throws Exception {
        ServerAnswers answers = ServerAnswers.install();
        GameSession session = builtPlayer(run, "Poor", answers, 200);
        long revision = session.data().getRevision();
        answers.send(() -> LevelingNetwork.requestRespecQuote(revision, LOWERED));
        RespecQuote quote = answers.quote;

        // The player's 200 vanilla XP is short of the 250 quoted, so the server refuses without
        // taking any XP or changing any ranks.
        answers.send(() -> LevelingNetwork.confirmRespecQuote(quote.getNonce(), revision));
        assertEquals(Status.INSUFFICIENT_VANILLA_XP, answers.status);
        assertEquals(200, VanillaExperience.available(session.player()));
        assertEquals(BUILT, session.data().getAllocation());

        // Raising the balance to 300 lets the same nonce succeed, leaving 300 - 250 = 50.
        session.player().giveExperiencePoints(100);
        answers.send(() -> LevelingNetwork.confirmRespecQuote(quote.getNonce(), revision));
        assertEquals(Status.SUCCESS, answers.status);
        assertEquals(50, VanillaExperience.available(session.player()));
    }
}
