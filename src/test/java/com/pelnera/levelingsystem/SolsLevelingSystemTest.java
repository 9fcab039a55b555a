/*
 * Boots one game session in a temporary run directory and checks that loading left the mod's setup
 * in place, reading files on disk, the API, command output, client options and, through
 * reflection, two non-public static members.
 */
package com.pelnera.levelingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.client.input.ClientNetworkHandler;
import com.pelnera.levelingsystem.client.input.LevelingKeyBindings;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolsLevelingSystemTest {

    /**
     * J1: loaded by the game, the mod writes its configs with defaults, registers its payloads,
     * installs the API provider, subscribes its handlers and installs the client handler.
     */
    @Test
    void theGameLoadsTheMod(@TempDir Path run) throws Exception {
        // Constructing the session performs the load; every later assertion only inspects what it
        // left behind.
        GameSession session = new GameSession(run, "Loader");

        // Reads the written file text, so the default cap is checked as saved rather than as
        // loaded.
        assertTrue(Files.readString(run.resolve("config/solslevelingsystem-common.toml")).contains("playerLevelCap = 50"));
        assertTrue(Files.exists(run.resolve("config/solslevelingsystem-client.toml")));

        // The method is static and not public, so it is opened with setAccessible and invoked with
        // a null receiver; 28 is the expected count of registered payloads.
        Method payloads = Class.forName("standin.ModLoader").getDeclaredMethod("payloads");
        payloads.setAccessible(true);
        assertEquals(28, ((Map<?, ?>) payloads.invoke(null)).size());

        assertTrue(LevelingApi.getSnapshot(session.player().getUUID()).isPresent());
        assertEquals(12, session.run("/sol leveling admin help").size());

        assertTrue(Arrays.asList(Minecraft.getInstance().options.keyMappings).contains(LevelingKeyBindings.OPEN_SCREEN));
        Field handler = LevelingNetwork.class.getDeclaredField("clientHandler");
        handler.setAccessible(true);
        assertSame(ClientNetworkHandler.INSTANCE, handler.get(null));
    }
}
