package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.client.state.ClientCapstoneState;
import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientLimitBreakerState;
import com.pelnera.levelingsystem.client.state.PublicPlayerLevels;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28 Client session: login and logout, the Limit Breaker sneak input, hand-mining prediction, Dexterity input. */
class ClientSessionTest {
    /** The outcome of each mining event after every listener, "client" or "server" side first. */
    private static final List<String> DIGS = new ArrayList<>();
    private GameSession session;

    @BeforeAll
    static void watchDigs() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerEvent.HarvestCheck.class, event ->
                DIGS.add(side(event) + " harvest " + event.canHarvest()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerEvent.BreakSpeed.class, event ->
                DIGS.add(side(event) + " speed " + event.getNewSpeed()));
    }

    private static String side(PlayerEvent event) {
        return event.getEntity().level().isClientSide() ? "client" : "server";
    }

    @AfterEach
    void leave() {
        if (session != null) {
            session.game().stop();
        }
    }

    /**
     * J28: logging out resets what the client held for the session (the adaptation cue on the HUD);
     * logging in again brings the own progress and public level back.
     */
    @Test
    void relogResetsTheClientAndResyncsIt(@TempDir Path run) throws Exception {
        start(run, "Traveler");
        buy("Traveler", Map.of("solslevelingsystem:def", 32), "solslevelingsystem:def/adaptation");
        session.run("hurt 2 - " + session.spawn("zombie"));
        assertTrue(Drawn.strings(session.run("hud")).contains("Adaptation 1: 1 stacks, 4% resistance"));

        session.run("relog", "tick 1");
        assertFalse(Drawn.strings(session.run("hud")).contains("Adaptation 1: 1 stacks, 4% resistance"));
        assertTrue(ClientLevelingState.isOwnSnapshotFresh());
        assertEquals(50, ClientLevelingState.getOwnSnapshot().getPlayerLevel());
        assertEquals(50, PublicPlayerLevels.getLevel(session.player().getUUID()).orElse(0));
    }

    /** A capstone's badge is session state too: relogging clears it. */
    @Test
    void relogClearsTheCapstoneState(@TempDir Path run) throws Exception {
        start(run, "Brawler");
        session.run("/sol leveling admin setmastery Brawler str 30");
        for (String row : List.of("flurry", "iron_body", "pummel", "counter", "unbreakable")) {
            send(() -> LevelingNetwork.changeVitalityPassive("solslevelingsystem:str/" + row,
                    VitalityPassiveAction.SELECT, session.data().getRevision()));
        }
        session.run("attack " + session.spawn("wither"));
        assertEquals(1, ClientCapstoneState.getTitanCombo());

        session.run("relog");
        assertEquals(0, ClientCapstoneState.getTitanCombo());
    }

    /** J28: the client reports the sneak key through an offer; held long enough, the session starts. */
    @Test
    void holdingSneakThroughAnOfferStartsTheSession(@TempDir Path run) throws Exception {
        start(run, "Sneaker");
        buy("Sneaker", Map.of("solslevelingsystem:luck", 40), "solslevelingsystem:luck/limit_breaker");
        session.run("hurt 13 - " + session.spawn("wither"));
        assertEquals("offered", ClientLimitBreakerState.current().mode);

        // The server counts 25 ticks of the pressed key from the first tick after the client's report.
        session.run("sneak on", "tick 26");
        assertTrue(session.data().limitBreaker().isActive());
        assertEquals("active", ClientLimitBreakerState.current().mode);
    }

    /** Opening a screen during an offer declines it: the client reports the menu and the server locks prompts out. */
    @Test
    void openingAScreenDeclinesTheOffer(@TempDir Path run) throws Exception {
        start(run, "Browser");
        buy("Browser", Map.of("solslevelingsystem:luck", 40), "solslevelingsystem:luck/limit_breaker");
        session.run("hurt 13 - " + session.spawn("wither"));

        session.run("key e", "tick 1");
        assertEquals("ready", ClientLimitBreakerState.current().mode);
        assertTrue(session.data().limitBreaker().getPromptLockoutUntilMillis() > System.currentTimeMillis());
    }

    /**
     * J28: digging bare-handed, the client predicts what the server decides: nothing below STR 10;
     * with Ore Breaker I (STR 10) coal ore is harvested, faster than bare hands.
     */
    @Test
    void theClientPredictsBareHandedMiningAsTheServerDecides(@TempDir Path run) throws Exception {
        start(run, "Miner");
        session.run("/sol leveling admin setmastery Miner str 9");
        DIGS.clear();
        session.run("mine coal_ore");
        assertEquals(List.of("client harvest false", "client speed 1.0", "server speed 1.0", "server harvest false"),
                DIGS);

        session.run("/sol leveling admin setmastery Miner str 10");
        DIGS.clear();
        session.run("mine coal_ore");
        assertEquals(List.of("client harvest true", "client speed 4.5", "server speed 4.5", "server harvest true"),
                DIGS);
    }

    /**
     * J28: using an item slows the walk to a fifth; Mobile Handling I (DEX 10) keeps 28% of it for
     * tagged items such as the trident: the input is raised before the game's slowdown.
     */
    @Test
    void mobileHandlingRaisesTheWalkWhileUsingAnItem(@TempDir Path run) throws Exception {
        start(run, "Wader");
        session.run("hold trident", "tick 1");
        // Held right-click: the client starts using the item.
        Minecraft.getInstance().player.startUsingItem(InteractionHand.MAIN_HAND);
        session.run("walk 1");
        assertEquals(0.2F, Minecraft.getInstance().player.input.forwardImpulse, 1e-6F);

        buy("Wader", Map.of("solslevelingsystem:dex", 10), "solslevelingsystem:dex/mobile_handling");
        session.run("walk 1");
        assertEquals(0.28F, Minecraft.getInstance().player.input.forwardImpulse, 1e-6F);
    }

    private void start(Path run, String name) throws Exception {
        session = new GameSession(run, name);
    }

    /** At player level 50, commits the ranks and buys the passive level as the client does. */
    private void buy(String name, Map<String, Integer> ranks, String passive) throws InterruptedException {
        session.run("/sol leveling admin setlevel " + name + " 50");
        send(() -> LevelingNetwork.commitAllocation(session.data().getRevision(), ranks));
        send(() -> LevelingNetwork.changeVitalityPassive(passive, VitalityPassiveAction.UPGRADE,
                session.data().getRevision()));
        assertEquals(1, session.data().getAptitudePassiveLevel(passive));
    }

    /** A client request, past the server's 250 ms request interval. */
    private static void send(Runnable request) throws InterruptedException {
        Thread.sleep(260L);
        request.run();
    }

}
