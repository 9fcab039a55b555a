/*
 * Runs malformed and unauthorized commands against a game session and checks that the player's
 * level, mastery, Limit Breaker state, revision, audit log and client payloads stay unchanged. The
 * first test builds a known state and only then starts capturing the audit log, so the setup
 * commands' own lines are excluded. The second builds a permission-level-0 command source for the
 * player and calls the server's command dispatcher with it directly.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandErrorsTest {

    /**
     * An unknown argument, a bad mastery id, a bad reset area and an unknown Limit Breaker outcome
     * are refused with nothing changed and no audit line.
     */
    @Test
    void badArgumentsAreRefusedAndChangeNothing(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Mistyped");
        // Sets the state that the refused commands must leave intact: level 5 and str mastery 4,
        // then an active Limit Breaker against the spawned zombie.
        session.run("/sol leveling admin setlevel Mistyped 5", "/sol leveling admin setmastery Mistyped str 4");
        String zombie = session.spawn("zombie");
        session.run("/sol leveling admin limitbreaker start Mistyped " + zombie + " 2");
        PlayerProgressData data = session.data();
        // Read after setup; every refused command below must leave this value unchanged.
        long revision = data.getRevision();
        List<String> audit = AuditLog.capture();

        assertEquals(2, session.run("/sol leveling admin frobnicate Mistyped").size()); // the error and where
        // Each refusal is followed by the command's usage line.
        assertTrue(session.run("/sol leveling admin setmastery Mistyped sword 9").get(1)
                .contains("<str|weapon|range>"));
        assertTrue(session.run("/sol leveling admin reset Mistyped everything").get(1)
                .contains("<aptitudes|masteries"));
        // Only its effects are checked below: the challenge must still be active.
        session.run("/sol leveling admin limitbreaker outcome Mistyped draw");

        assertEquals(5, data.playerLevel(50));
        assertEquals(4, data.masteryLevel("solslevelingsystem:str", 30));
        assertTrue(data.limitBreaker().isActive());
        assertEquals(revision, data.getRevision());
        assertTrue(audit.isEmpty(), audit.toString());
    }

    /**
     * A player without operator permission (level 0, the host's source built as the game builds a
     * non-operator's) is refused inspect and every admin command: no view is sent, nothing changes.
     */
    @Test
    void aPlayerWithoutPermissionIsRefused(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Visitor");
        ClientRecorder client = ClientRecorder.install();
        ServerPlayer player = session.player();
        List<String> replies = new ArrayList<>();
        // Collects every message sent to this source so the refusals can be counted; accepting
        // both success and failure makes the game deliver both kinds.
        CommandSourceStack visitor = new CommandSourceStack(new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                replies.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        }, player.position(), (ServerLevel) player.level(), 0, "Visitor", player.getServer(), player);

        Commands commands = player.getServer().getCommands();

        // Each refused command returns 0 from the dispatcher.
        assertEquals(0, commands.performPrefixedCommand(visitor, "/sol leveling inspect Visitor"));
        assertEquals(0, commands.performPrefixedCommand(visitor, "/sol leveling admin setlevel Visitor 9"));
        assertEquals(0, commands.performPrefixedCommand(visitor, "/sol leveling admin reload"));

        assertTrue(client.received.isEmpty(), client.received.toString());
        assertEquals(1, session.data().playerLevel(50));
        // At least one reply for each of the three refused commands.
        assertTrue(replies.size() >= 3, replies.toString());
        // The same level-0 source succeeds here, so the earlier refusals come from permission and
        // not from the source being built wrongly.
        assertEquals(1, commands.performPrefixedCommand(visitor, "/sol leveling open")); // open needs none
    }
}
