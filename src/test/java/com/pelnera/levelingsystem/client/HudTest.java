package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.client.state.ClientCapstoneState;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J26 HUD, as the real client handler draws it from what the server sends: toasts, Limit Breaker
 * panels, the adaptation cue, passive badges and popups, and the level on other players' name tags.
 * The screen is 640x360 (GUI-scaled): toasts stack from the top right, badges sit right of the hotbar.
 */
class HudTest {
    private GameSession session;

    @AfterEach
    void leave() {
        if (session != null) {
            session.game().stop();
        }
    }

    /**
     * J26: a level-up sends a snapshot whose higher level the client shows as a toast; 100 ticks
     * after its first frame it draws its last.
     */
    @Test
    void aLevelUpShowsAToastForItsTime(@TempDir Path run) throws Exception {
        start(run, "Climber");
        assertFalse(Drawn.strings(session.run("hud")).contains("LEVEL UP"));

        session.run("/sol leveling admin setlevel Climber 5", "tick 1");
        List<String> toast = Drawn.strings(session.run("hud"));
        assertTrue(toast.containsAll(List.of("LEVEL UP", "1 -> 5", "+12 aptitude points")), toast.toString());

        session.run("tick 100", "hud");
        assertFalse(Drawn.strings(session.run("hud")).contains("LEVEL UP"));
    }

    /** A mastery level-up toasts the mastery; the milestone it reaches toasts the passive it unlocks. */
    @Test
    void aMasteryLevelUpToastsTheMasteryAndItsUnlockedPassive(@TempDir Path run) throws Exception {
        start(run, "Boxer");
        session.run("/sol leveling admin setmastery Boxer str 5");
        List<String> toasts = Drawn.strings(session.run("hud"));
        assertTrue(toasts.containsAll(List.of("STRENGTH MASTERY UP", "1 -> 5", "PASSIVE UNLOCKED", "Iron Fists I")),
                toasts.toString());
    }

    /**
     * The offer panel with its hold bar, the active panel with the time left and the ward, and the
     * outcome banner. Limit Breaker I: player level 50, 40 Luck ranks.
     */
    @Test
    void theLimitBreakerPanelsFollowTheOfferAndTheSession(@TempDir Path run) throws Exception {
        start(run, "Breaker");
        buy("Breaker", Map.of("solslevelingsystem:luck", 40), "solslevelingsystem:luck/limit_breaker");
        String wither = session.spawn("wither");
        session.run("hurt 13 - " + wither);
        List<String> offer = Drawn.strings(session.run("hud"));
        assertTrue(offer.containsAll(List.of("LIMIT BREAKER", "Challenge this foe?", "Tier: BOSS", "Offer ends in 5.0s",
                "All In: 25.0s", "Hold Sneak to accept (0.0s)")), offer.toString());

        session.run("sneak on", "tick 10");
        assertTrue(Drawn.strings(session.run("hud")).contains("Hold Sneak to accept (0.45s)"));

        session.run("tick 20", "sneak off");
        List<String> active = Drawn.strings(session.run("hud"));
        assertFalse(active.contains("LIMIT BREAKER"));
        assertTrue(active.containsAll(List.of("LIMIT: entity.minecraft.wither", "24.8s left", "Ward 1.0 / 1.0",
                "LIMIT ACCEPTED")), active.toString());

        session.run("hold diamond_sword", "attack " + wither + " 40");
        List<String> won = Drawn.strings(session.run("hud"));
        assertTrue(won.contains("LIMIT REWARD"), won.toString());
        assertFalse(won.stream().anyMatch(text -> text.startsWith("LIMIT: ")), won.toString());
    }

    /** Running out of the session's time crashes the player: the crash panel counts the recovery down. */
    @Test
    void runningOutOfTimeShowsTheCrashPanel(@TempDir Path run) throws Exception {
        start(run, "Crasher");
        buy("Crasher", Map.of("solslevelingsystem:luck", 40), "solslevelingsystem:luck/limit_breaker");
        session.run("hurt 13 - " + session.spawn("wither"), "sneak on", "tick 26", "sneak off");
        session.run("tick 500");
        List<String> crash = Drawn.strings(session.run("hud"));
        assertTrue(crash.containsAll(List.of("LIMIT CRASH", "You fell short.")), crash.toString());
        assertTrue(crash.stream().anyMatch(text -> text.matches("Recovering: 1[12]\\d\\.\\ds")), crash.toString());
    }

    /** Defense Adaptation I: a mob's hit adds a stack, and the cue shows the level, stacks and resistance. */
    @Test
    void anAdaptationStackShowsTheCue(@TempDir Path run) throws Exception {
        start(run, "Adapter");
        buy("Adapter", Map.of("solslevelingsystem:def", 32), "solslevelingsystem:def/adaptation");
        String zombie = session.spawn("zombie");
        session.run("hurt 2 - " + zombie);
        assertTrue(Drawn.strings(session.run("hud")).contains("Adaptation 1: 1 stacks, 4% resistance"));
    }

    /** Dexterity Flow State I: two stacks built by sprinting show as a badge right of the hotbar with two lit pips. */
    @Test
    void flowStacksShowAsABadge(@TempDir Path run) throws Exception {
        start(run, "Runner");
        buy("Runner", Map.of("solslevelingsystem:dex", 28), "solslevelingsystem:dex/flow_state");
        session.run("sprint on", "walk 130");
        List<String> hud = session.run("hud");
        assertTrue(hud.contains("  fill 418,337 16x16 #C414101B"), String.join("\n", hud));
        assertEquals(2, hud.stream().filter(line -> line.matches("  fill 4\\d\\d,354 2x2 #FF61C8B5")).count());
    }

    /**
     * The capstone cues the server sends reach the client's capstone state. Titan Hands
     * (STR 30, rows chosen): each bare-handed hit sends titan_combo, shown as a badge with one pip a
     * stack; the sixth hit triggers Earthshaker, whose cue shows a popup.
     */
    @Test
    void capstoneCuesReachTheClient(@TempDir Path run) throws Exception {
        start(run, "Titan");
        session.run("/sol leveling admin setmastery Titan str 30");
        for (String row : List.of("flurry", "iron_body", "pummel", "counter", "unbreakable")) {
            send(() -> LevelingNetwork.changeVitalityPassive("solslevelingsystem:str/" + row,
                    VitalityPassiveAction.SELECT, session.data().getRevision()));
        }
        String wither = session.spawn("wither");

        session.run("attack " + wither);
        assertEquals(1, ClientCapstoneState.getTitanCombo());
        List<String> hud = session.run("hud");
        assertTrue(hud.contains("  blit 419,338 14x14 solslevelingsystem:textures/gui/mastery_atlas.png uv 160,0"),
                String.join("\n", hud));
        assertEquals(1, hud.stream().filter(line -> line.matches("  fill 4\\d\\d,354 2x2 #FFFFB648")).count());

        session.run("attack " + wither + " 5");
        assertEquals(6, ClientCapstoneState.getTitanCombo());
        assertEquals("hud.solslevelingsystem.earthshaker", ClientCapstoneState.getActivePopupKey());
        assertTrue(Drawn.strings(session.run("hud")).contains("Earthshaker!"));
    }

    /** Luck Overconfidence V (50% a kill): when it fires, its cue shows as a popup above the hotbar. */
    @Test
    void aPassiveCueShowsAPopup(@TempDir Path run) throws Exception {
        start(run, "Bold");
        buy("Bold", Map.of("solslevelingsystem:luck", 45), "solslevelingsystem:luck/overconfidence",
                "solslevelingsystem:luck/overconfidence", "solslevelingsystem:luck/overconfidence",
                "solslevelingsystem:luck/overconfidence", "solslevelingsystem:luck/overconfidence");
        session.run("hold diamond_sword");
        // 20 kills fit the zombie's full-credit token bucket; none firing has odds of 1 in 10^6.
        for (int kill = 0; kill < 20 && session.player().getAttributeValue(Attributes.MOVEMENT_SPEED) < 0.11; kill++) {
            session.run("attack " + session.spawn("zombie") + " 10");
        }
        assertTrue(Drawn.strings(session.run("hud")).contains("Overconfidence!"));
    }

    /**
     * Other players' name tags carry their public level, kept up to date; the player's own tag is not
     * drawn, nor one for its body from before a death.
     */
    @Test
    void otherPlayersNameTagsShowTheirLevel(@TempDir Path run) throws Exception {
        start(run, "Host");
        session.run("join Friend");
        assertEquals(List.of("  nametag \"[Lvl 1] Friend\""), nameTags(session.run("hud")));

        session.run("/sol leveling admin setlevel Friend 7", "tick 1");
        assertEquals(List.of("  nametag \"[Lvl 7] Friend\""), nameTags(session.run("hud")));

        ServerPlayer friend = session.game().server().getPlayerList().getPlayerByName("Friend");
        session.game().server().getPlayerList().remove(friend);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(friend));
        friend.discard();
        session.run("hurt 1000", "tick 1");
        assertEquals(List.of(), nameTags(session.run("hud")));
    }

    private void start(Path run, String name) throws Exception {
        session = new GameSession(run, name);
        Minecraft.getInstance().getToasts().clear();
    }

    /** At player level 50, commits the ranks and buys the passive levels as the client does; clears their toasts. */
    private void buy(String name, Map<String, Integer> ranks, String... passives) throws InterruptedException {
        session.run("/sol leveling admin setlevel " + name + " 50");
        send(() -> LevelingNetwork.commitAllocation(session.data().getRevision(), ranks));
        for (String passive : passives) {
            send(() -> LevelingNetwork.changeVitalityPassive(passive, VitalityPassiveAction.UPGRADE,
                    session.data().getRevision()));
        }
        assertEquals(passives.length, session.data().getAptitudePassiveLevel(passives[0]));
        Minecraft.getInstance().getToasts().clear();
    }

    /** A client request, past the server's 250 ms request interval. */
    private static void send(Runnable request) throws InterruptedException {
        Thread.sleep(260L);
        request.run();
    }


    private static List<String> nameTags(List<String> frame) {
        return frame.stream().filter(line -> line.startsWith("  nametag ")).toList();
    }
}
