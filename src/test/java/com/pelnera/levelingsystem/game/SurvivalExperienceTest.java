package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurvivalExperienceTest {

    /** J4: after danger, each 300 eligible seconds online pay 1 XP. */
    @Test
    void eachFiveMinutesOnlinePayExperience(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Survivor");
        session.run("hurt 1 - " + session.spawn("zombie"), "tick 5980");
        assertEquals(0L, session.data().getPlayerExperience());
        session.run("tick 20");
        assertEquals(1L, session.data().getPlayerExperience());
    }

    /** Time online without recent danger is not eligible. */
    @Test
    void timeWithoutDangerPaysNothing(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Survivor");
        session.run("tick 6000");
        assertEquals(0L, session.data().getPlayerExperience());
    }

    /**
     * Eleven payments of 1 and, at a one-hour streak, one of 2 make 13; death resets the streak,
     * so the next five minutes pay 1 again, not 2.
     */
    @Test
    void theStreakRaisesThePayAndDeathResetsIt(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Survivor");
        session.run("hurt 1 - " + session.spawn("zombie"), "tick 72000");
        assertEquals(13L, session.data().getPlayerExperience());
        assertEquals(3600L, session.data().getSurvivalStreakSeconds());
        session.run("hurt 1000", "tick 6000");
        assertEquals(14L, session.data().getPlayerExperience());
    }

    /** Logging out within 15 s of combat resets the streak as well. */
    @Test
    void loggingOutRightAfterCombatResetsTheStreak(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Survivor");
        session.run("hurt 1 - " + session.spawn("zombie"), "tick 6000");
        assertEquals(300L, session.data().getSurvivalStreakSeconds());
        session.run("relog");
        assertEquals(1L, session.data().getPlayerExperience());
        assertEquals(0L, session.data().getSurvivalStreakSeconds());
    }
}
