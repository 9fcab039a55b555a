/*
 * Drives meditation through setMeditating, as the open screen would, while RecordingClient logs
 * each broadcast as "playerId active startedAt" and counts screen closes; the "tick" command
 * advances game time.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11 Meditation: the open screen's requests, the broadcast state, and what ends it. */
class MeditationTest {

    /** J11: the open screen asks to meditate; everyone hears it; a hit ends it and closes the screen. */
    @Test
    void aHitEndsMeditationAndClosesTheScreen(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Monk");
        RecordingClient client = RecordingClient.install();
        String id = session.player().getUUID().toString();
        session.run("tick 40");
        LevelingNetwork.setMeditating(true);
        assertEquals(List.of(id + " true 40"), client.meditation);

        // Damage from a spawned zombie ends it: a stop broadcast with start 0, and one screen
        // close.
        session.run("hurt 2 - " + session.spawn("zombie"));
        assertEquals(List.of(id + " true 40", id + " false 0"), client.meditation);
        assertEquals(1, client.screenCloses);
    }

    @Test
    void heartbeatsKeepOneSessionAndStoppingOrLeavingEndsItOnce(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Sage");
        RecordingClient client = RecordingClient.install();
        String id = session.player().getUUID().toString();
        LevelingNetwork.setMeditating(true);
        session.run("tick 80");
        // A second true while meditating is a heartbeat: no new broadcast, and the start stays 0,
        // not 80.
        LevelingNetwork.setMeditating(true);
        LevelingNetwork.setMeditating(false);
        // A second false has nothing to stop, so only one stop broadcast is recorded.
        LevelingNetwork.setMeditating(false);
        assertEquals(List.of(id + " true 0", id + " false 0"), client.meditation);

        client.meditation.clear();
        LevelingNetwork.setMeditating(true);
        // Leaving ends the session begun at 80 with one stop broadcast but, unlike a hit, closes
        // no screen.
        session.run("relog");
        assertEquals(List.of(id + " true 80", id + " false 0"), client.meditation);
        assertEquals(0, client.screenCloses);
    }
}
