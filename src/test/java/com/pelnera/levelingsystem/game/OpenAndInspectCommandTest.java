/*
 * Runs the open and inspect commands from the player and from the console, then checks which
 * packets ClientRecorder logs in its received list, in order, and what the console prints.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenAndInspectCommandTest {

    /** J14: open syncs then opens the screen; inspect sends a read-only view, or a summary to the console. */
    @Test
    void openShowsTheScreenAndInspectShowsAReadOnlyViewOrASummary(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Viewer");
        ClientRecorder client = ClientRecorder.install();
        session.run("/sol leveling admin setlevel Viewer 7");
        // Clearing here drops the packets that setlevel itself sent, so only the next command's
        // packets are compared.
        client.received.clear();

        session.run("/sol leveling open");
        assertEquals(List.of("snapshot", "open"), client.received);

        client.received.clear();
        session.run("/sol leveling inspect Viewer");
        assertEquals(List.of("inspect"), client.received);
        assertEquals(7, client.snapshot.getPlayerLevel());

        client.received.clear();
        // From the console no packet goes to any client; the summary is one printed line.
        List<String> printed = session.run("console /sol leveling inspect Viewer");
        assertTrue(client.received.isEmpty());
        assertEquals(1, printed.size());
        // Level 7 holds 60 × (1 + … + 6) = 1260 XP.
        assertTrue(printed.get(0).contains("Viewer") && printed.get(0).contains("1260"), printed.get(0));
        // Open needs a player, so from the console it only prints this refusal.
        assertEquals(List.of("[Server] A player is required to run this command here"),
                session.run("console /sol leveling open"));
    }
}
