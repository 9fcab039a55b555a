/*
 * Exercises the admin limitbreaker subcommands against a zombie in a fresh world: start binds a
 * target and level, status reports them, outcome failure sets a crash timer, clear resets the
 * timers, and outcome success sets only a cooldown. The LimitBreakerSavedState is fetched once and
 * read after every command, so each assertion sees the commands' effects on that same object. An
 * admin-started session pays no experience when it succeeds.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;

import java.nio.file.Path;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitBreakerCommandTest {

    /** J17: start a debug session, read its status, end it by failure (crash) or success (no rewards), clear. */
    @Test
    void adminStartsReadsEndsAndClearsASession(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Breaker");
        // spawn returns the entity id as a string; it is parsed back to look the entity up in the
        // game.
        String zombie = session.spawn("zombie");
        LimitBreakerSavedState state = session.data().limitBreaker();

        // Arguments are the player name, the target entity id and the passive level 3.
        session.run("/sol leveling admin limitbreaker start Breaker " + zombie + " 3");
        assertTrue(state.isActive());
        assertEquals(session.game().entity(Integer.parseInt(zombie)).getUUID(), state.getTargetId());
        String status = session.run("/sol leveling admin limitbreaker status Breaker").get(0);
        assertTrue(status.contains("active=true") && status.contains("level=3"), status);
        // The zombie is fought as an elite: +0.25 knockback resistance on its base of 0.
        LivingEntity target = (LivingEntity) session.game().entity(Integer.parseInt(zombie));
        assertEquals(0.25, target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1.0E-9);

        session.run("/sol leveling admin limitbreaker outcome Breaker failure");
        assertFalse(state.isActive());
        // Timers are wall-clock milliseconds, so a future crash time means the crash is running.
        assertTrue(state.getCrashUntilMillis() > System.currentTimeMillis());
        session.run("/sol leveling admin limitbreaker clear Breaker");
        // clear zeroes both the crash and the cooldown timers, letting the second start proceed.
        assertEquals(0L, state.getCrashUntilMillis());
        assertEquals(0L, state.getCooldownUntilMillis());

        session.run("/sol leveling admin limitbreaker start Breaker " + zombie + " 3",
                "/sol leveling admin limitbreaker outcome Breaker success");
        assertFalse(state.isActive());
        assertEquals(0L, state.getCrashUntilMillis());
        assertTrue(state.getCooldownUntilMillis() > System.currentTimeMillis());
        // A success that ends an admin session leaves player experience at 0.
        assertEquals(0L, session.data().getPlayerExperience());
    }
}
