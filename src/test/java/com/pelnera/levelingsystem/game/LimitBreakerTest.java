/*
 * Runs Limit Breaker scenarios, each in a fresh world built by breaker(). breaker() writes a
 * config denying skeletons, raises the player to level 50 with 40 Luck, buys passive level 1
 * through the same network calls the client uses, and installs a RecordingClient whose limitMode,
 * limitNonce, limitOutcomes and transactions the tests read. Hooks registered once in hooks()
 * append to the static EVENTS list and read the static blocked and credited flags. Tests set those
 * flags inside try/finally so later tests see them false again. Offers are usually made by a hurt
 * command naming the mob as source, and accept() then holds sneak for 25 ticks to start the
 * session.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.LimitBreakerApi;
import com.pelnera.levelingsystem.api.event.LimitBreakerEvent;
import com.pelnera.levelingsystem.core.data.LimitBreakerSavedState;
import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J10 Limit Breaker. Each player owns the passive at level 1 (player level 50, 40 Luck ranks), so
 * with 20 max health a hit is critical at 8 health or less and the target must have dealt 6 in
 * the last 240 ticks. The config denies skeletons; a target classifier hook ranks spiders and
 * skeletons as elites; the wither is a boss by its tag.
 */
class LimitBreakerTest {
    /** LimitBreakerEvents posted on NeoForge.EVENT_BUS and LimitBreakerApi reward results, in order. */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Returned by the ability blocker hook; while true, no offer is made even for a boss.
     */
    private static volatile boolean blocked;
    /**
     * Returned by the encounter credit hook; while true, a target killed by others still pays the
     * session.
     */
    private static volatile boolean credited;
    /**
     * Replaced by every breaker() call, so it always refers to the client of the most recently
     * built session.
     */
    private RecordingClient client;

    @BeforeAll
    static void hooks() {
        // Offers are recorded by target type, activations by duration in ticks, and results by
        // reason plus verdict, e.g. "result timer failure".
        NeoForge.EVENT_BUS.addListener(LimitBreakerEvent.Offer.class, event -> EVENTS.add("offer " + event.getTargetType()));
        NeoForge.EVENT_BUS.addListener(LimitBreakerEvent.Activated.class, event -> EVENTS.add("activated " + event.getDurationTicks()));
        NeoForge.EVENT_BUS.addListener(LimitBreakerEvent.Result.class, event -> EVENTS.add("result " + event.getReason()
                + (event.isSuccess() ? " success" : event.isNeutral() ? " neutral" : " failure")));
        // Reward listener entries start with "reward" and interleave with the bus events in the
        // order they fire.
        LimitBreakerApi.registerRewardListener(result -> EVENTS.add("reward " + result.getReason()));
        LimitBreakerApi.registerAbilityBlocker(player -> blocked);
        LimitBreakerApi.registerEncounterCredit((player, target) -> credited);
        // Spiders and skeletons are ranked ELITE here; null leaves other types to the mod's own
        // ranking, under which a zombie gets no offer and the wither is a boss.
        LimitBreakerApi.registerTargetClassifier((player, target) -> {
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).getPath();
            return path.equals("spider") || path.equals("skeleton") ? LimitBreakerRules.TargetType.ELITE : null;
        });
    }

    @BeforeEach
    void clear() {
        // EVENTS is static and shared by every test, so it is emptied before each one.
        EVENTS.clear();
    }

    /** J10: a critical hit from a boss offers; 25 ticks of sneak start the session; killing the boss pays. */
    @Test
    void holdingSneakThroughAnOfferStartsASessionThatPaysOnTheKill(@TempDir Path run) throws Exception {
        GameSession session = breaker(run, "Breaker");
        String wither = session.spawn("wither");
        // 13 from the wither takes 20 health to 7, which is at most 8 and so critical, and 13
        // exceeds the 6 the target must have dealt.
        session.run("hurt 13 - " + wither);
        assertEquals("offered", client.limitMode);
        accept(session);
        LimitBreakerSavedState state = session.data().limitBreaker();
        assertTrue(state.isActive());
        // Activation restores full health and grants a 1-point shield.
        assertEquals(20.0F, session.player().getHealth());
        assertEquals(1.0, state.getShield(), 1e-6);

        // At 9.8 per sword hit on the target (7 × 1.4), the 300-health wither dies after 31 of the
        // 40 attacks.
        session.run("hold diamond_sword", "attack " + wither + " 40");
        assertFalse(state.isActive());
        assertTrue(state.getCooldownUntilMillis() > System.currentTimeMillis());
        // The reward listener hears activation before the bus Activated event (500 ticks), and the
        // success reward before the Result event.
        assertEquals(List.of("offer BOSS", "reward activated", "activated 500", "reward success", "result success success"),
                EVENTS);
        // Outcome lines start with their kind; the success line's third field is the mastery bonus
        // and the reward line's second field the player XP bonus.
        assertEquals(List.of("accepted", "success", "reward"), client.limitOutcomes.stream().map(o -> o.split(" ")[0]).toList());
        assertTrue(Long.parseLong(client.limitOutcomes.get(1).split(" ")[2]) > 0, "mastery bonus " + client.limitOutcomes);
        assertTrue(Long.parseLong(client.limitOutcomes.get(2).split(" ")[1]) > 0, "player XP bonus " + client.limitOutcomes);
        List<ItemEntity> stars = session.player().level().getEntitiesOfClass(ItemEntity.class,
                session.player().getBoundingBox().inflate(16.0), item -> BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath().equals("nether_star"));
        // The Luck ranks may add a bonus loot roll (J13), so the table's own star can come twice.
        assertTrue(stars.size() >= 2, "stars " + stars.size());
        // Of all stars nearby, exactly one is targeted at the player.
        assertEquals(1, stars.stream().filter(item -> session.player().getUUID().equals(item.getTarget())).count());
    }

    @Test
    void anOfferNeedsACriticalHitAfterAThirdOfMaxHealthFromTheTargetWithinTheWindow(@TempDir Path run) throws Exception {
        GameSession session = breaker(run, "Pressed");
        String wither = session.spawn("wither");
        session.run("hurt 6 - " + wither);
        assertEquals(14.0F, session.player().getHealth());
        assertEquals(List.of(), EVENTS, "6 from the boss, but 14 health is not critical");
        // After 241 ticks the first 6 damage has left the 240-tick window; 7 from no source leaves
        // 7 health, then 1 from the wither leaves 6.
        session.run("tick 241", "hurt 7", "hurt 1 - " + wither);
        assertEquals(6.0F, session.player().getHealth());
        assertEquals(List.of(), EVENTS, "critical, but the first 6 fell out of the 240-tick window");
        // The wither has now dealt 6 inside the window and health is 1, so the offer is made.
        session.run("hurt 5 - " + wither);
        assertEquals(List.of("offer BOSS"), EVENTS);
    }

    @Test
    void noOfferAgainstAnUnrankedOrDeniedAttackerOrWhileAHookBlocks(@TempDir Path run) throws Exception {
        // Each case gets its own world: the zombie is unranked, the skeleton is denied by config
        // even though the classifier ranks it elite, and the wither is refused while the blocker
        // returns true.
        assertEquals(List.of(), offerAfterCriticalHit(run.resolve("vanilla"), "Unranked", "zombie"));
        assertEquals(List.of(), offerAfterCriticalHit(run.resolve("denied"), "Denied", "skeleton"));
        blocked = true;
        try {
            assertEquals(List.of(), offerAfterCriticalHit(run.resolve("blocked"), "Blocked", "wither"));
        } finally {
            blocked = false;
        }
        assertEquals(List.of("offer ELITE"), offerAfterCriticalHit(run.resolve("ranked"), "Ranked", "spider"));
    }

    @Test
    void theHoldCountsTwentyFiveTicksOfSneakPressedAfterARelease(@TempDir Path run) throws Exception {
        GameSession session = breaker(run, "Holder");
        LimitBreakerSavedState state = session.data().limitBreaker();
        // Sneak is already down when the offer arrives, so this press does not start the hold.
        session.run("sneak on", "hurt 13 - " + session.spawn("wither"));
        long nonce = client.limitNonce;
        // Thirty ticks pass with the pressed input, but the session stays off because sneak was
        // never released after the offer.
        sneakInput(nonce, true, false);
        session.run("tick 30");
        assertFalse(state.isActive(), "sneak held from before the offer");
        sneakInput(nonce, false, false);
        session.run("sneak off", "tick 1");
        // A nonce one past the current offer belongs to a different offer, so 25 ticks with it
        // count nothing.
        sneakInput(nonce + 1, true, false);
        session.run("sneak on", "tick 25");
        assertFalse(state.isActive(), "input for another offer");
        // With the right nonce, 24 ticks fall one short and the 25th starts the session.
        sneakInput(nonce, true, false);
        session.run("tick 24");
        assertFalse(state.isActive());
        session.run("tick 1");
        assertTrue(state.isActive());
    }

    @Test
    void anOfferLeftUnansweredOrCancelledByAMenuLocksOutNewPrompts(@TempDir Path run) throws Exception {
        GameSession waiter = breaker(run.resolve("waiter"), "Waiter");
        String wither = waiter.spawn("wither");
        // Leaving the offer unanswered for 100 ticks returns the client to "ready", and the next
        // critical hit brings no new offer.
        waiter.run("hurt 13 - " + wither, "tick 100");
        assertEquals("ready", client.limitMode);
        waiter.run("hurt 1 - " + wither);
        assertEquals("ready", client.limitMode);

        GameSession browser = breaker(run.resolve("browser"), "Browser");
        wither = browser.spawn("wither");
        browser.run("hurt 13 - " + wither);
        // menuOpen true cancels the offer instead of counting toward the hold.
        sneakInput(client.limitNonce, true, true);
        assertEquals("ready", client.limitMode);
        browser.run("hurt 1 - " + wither);
        // EVENTS holds one offer from each world and none after the menu cancel, and the prompt
        // lockout runs into the future.
        assertEquals(List.of("offer BOSS", "offer BOSS"), EVENTS);
        assertTrue(browser.data().limitBreaker().getPromptLockoutUntilMillis() > System.currentTimeMillis());
    }

    /** Level 1: +40% damage to the target, +20% to others; the boss hits 10% harder; 10% less damage taken, then a 1-point shield. */
    @Test
    void duringTheSessionTheTargetTakesMoreDamageAndThePlayerLess(@TempDir Path run) throws Exception {
        GameSession session = breaker(run, "Fighter");
        String wither = session.spawn("wither");
        String zombie = session.spawn("zombie");
        session.run("hurt 13 - " + wither);
        accept(session);
        session.run("hold diamond_sword", "attack " + wither, "attack " + zombie);
        // Base sword damage 7 rises 40% on the session target (9.8) and 20% on the zombie (8.4).
        assertEquals(300.0F - 7.0F * 1.4F, ((LivingEntity) session.game().entity(Integer.parseInt(wither))).getHealth(), 1e-3);
        assertEquals(20.0F - 7.0F * 1.2F, ((LivingEntity) session.game().entity(Integer.parseInt(zombie))).getHealth(), 1e-3);
        session.run("hurt 10 - " + wither);
        // 10 from the boss × 1.1 × 0.9 = 9.9, less the 1-point shield, takes 8.9 health.
        assertEquals(20.0F - (10.0F * 1.1F * 0.9F - 1.0F), session.player().getHealth(), 1e-3);
        session.run("hurt 10 - " + zombie);
        // The shield is spent and the zombie is no boss, so its 10 becomes 9 after the 10%
        // reduction.
        assertEquals(20.0F - (10.0F * 1.1F * 0.9F - 1.0F) - 9.0F, session.player().getHealth(), 1e-3);
    }

    @Test
    void runningOutOfTimeCrashesThePlayer(@TempDir Path run) throws Exception {
        GameSession session = breaker(run, "Crasher");
        String wither = session.spawn("wither");
        String zombie = session.spawn("zombie");
        session.run("hurt 13 - " + wither);
        accept(session);
        LimitBreakerSavedState state = session.data().limitBreaker();
        session.run("tick 498");
        // The completing hold tick is tick 1 of 500, so 499 ticks in the session is still active
        // and the next tick ends it.
        assertTrue(state.isActive(), "500 ticks, the first being the tick the hold completed");
        session.run("tick 1");
        assertFalse(state.isActive());
        assertEquals("result timer failure", EVENTS.get(EVENTS.size() - 1));
        assertEquals("crash", client.limitOutcomes.get(client.limitOutcomes.size() - 1).split(" ")[0]);
        assertTrue(state.getCrashUntilMillis() > System.currentTimeMillis());

        session.run("hold diamond_sword", "attack " + zombie);
        // While crashed, the 7-damage sword hit does 3.5, and movement speed drops to 0.85 of the
        // base 0.1.
        assertEquals(20.0F - 3.5F, ((LivingEntity) session.game().entity(Integer.parseInt(zombie))).getHealth(), 1e-3);
        assertEquals(0.1 * 0.85, session.player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-6);
        // Waits 260 ms, as breaker() does between network transactions, before asking to downgrade
        // the passive.
        Thread.sleep(260L);
        LevelingNetwork.changeVitalityPassive(LimitBreakerRules.ID, VitalityPassiveAction.DOWNGRADE,
                session.data().getRevision());
        // The downgrade is refused as COMBAT_LOCKED while the crash runs.
        assertEquals("COMBAT_LOCKED", client.transactions.get(client.transactions.size() - 1));
        session.run("hurt 13 - " + wither);
        // The crash also blocks offers: only the first offer is ever counted.
        assertEquals(1, EVENTS.stream().filter(event -> event.startsWith("offer")).count());
    }

    @Test
    void dyingLosesTheSessionWithoutACrashAndALostTargetEndsItNeutrally(@TempDir Path run) throws Exception {
        GameSession fallen = breaker(run.resolve("fallen"), "Fallen");
        String wither = fallen.spawn("wither");
        fallen.run("hurt 13 - " + wither);
        accept(fallen);
        // 100 damage kills the player, which ends the session as a death failure without a crash
        // timer.
        fallen.run("hurt 100 - " + wither);
        LimitBreakerSavedState state = fallen.data().limitBreaker();
        assertFalse(state.isActive());
        assertEquals(0L, state.getCrashUntilMillis());
        assertEquals("result death failure", EVENTS.get(EVENTS.size() - 1));

        EVENTS.clear();
        GameSession seeker = breaker(run.resolve("seeker"), "Seeker");
        wither = seeker.spawn("wither");
        seeker.run("hurt 13 - " + wither);
        accept(seeker);
        // Discarding the wither loses the target; the session survives 199 ticks and ends
        // neutrally on the 200th.
        seeker.game().entity(Integer.parseInt(wither)).discard();
        seeker.run("tick 199");
        assertTrue(seeker.data().limitBreaker().isActive());
        seeker.run("tick 1");
        assertEquals("result target_lost neutral", EVENTS.get(EVENTS.size() - 1));
        long cooldown = seeker.data().limitBreaker().getCooldownUntilMillis() - System.currentTimeMillis();
        // A neutral end sets a cooldown no longer than a quarter of the level 1 cooldown, and no
        // crash.
        assertTrue(cooldown > 0 && cooldown <= LimitBreakerRules.cooldownMillis(1) / 4, "a quarter cooldown: " + cooldown);
        assertEquals(0L, seeker.data().limitBreaker().getCrashUntilMillis());
    }

    @Test
    void aTargetKilledByOthersPaysOnlyWhenAHookCreditsTheEncounter(@TempDir Path run) throws Exception {
        assertEquals("result insufficient_contribution failure", targetKilledByOthers(run.resolve("idle"), "Idle"));
        credited = true;
        try {
            assertEquals("result success success", targetKilledByOthers(run.resolve("credited"), "Credited"));
        } finally {
            credited = false;
        }
    }

    /** The last LimitBreakerEvent after the session target dies to damage the player did not deal. */
    private String targetKilledByOthers(Path run, String name) throws Exception {
        GameSession session = breaker(run, name);
        String wither = session.spawn("wither");
        session.run("hurt 13 - " + wither);
        accept(session);
        LivingEntity target = (LivingEntity) session.game().entity(Integer.parseInt(wither));
        // Generic damage kills the target without any player contribution, which fails unless the
        // credit hook says otherwise.
        target.hurt(target.damageSources().generic(), 1000.0F);
        assertFalse(session.data().limitBreaker().isActive());
        return EVENTS.get(EVENTS.size() - 1);
    }

    private List<String> offerAfterCriticalHit(Path run, String name, String mob) throws Exception {
        EVENTS.clear();
        GameSession session = breaker(run, name);
        session.run("hurt 13 - " + session.spawn(mob));
        assertEquals(7.0F, session.player().getHealth());
        return List.copyOf(EVENTS);
    }

    /** A fresh world whose player owns Limit Breaker level 1, bought as the client buys it. */
    private GameSession breaker(Path run, String name) throws Exception {
        // The config is written before the session is built, so the world starts with skeletons
        // denied.
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/solslevelingsystem-common.toml"),
                "[passives]\n\tlimitBreakerDenyList = [\"minecraft:skeleton\"]\n");
        GameSession session = new GameSession(run, name);
        // Installed after the session exists; its nonce and outcome fields are the ones accept()
        // and the tests read.
        client = RecordingClient.install();
        // Level 50 and 40 Luck ranks meet what the passive's level 1 requires.
        session.run("/sol leveling admin setlevel " + name + " 50");
        LevelingNetwork.commitAllocation(session.data().getRevision(), Map.of("solslevelingsystem:luck", 40));
        Thread.sleep(260L);
        LevelingNetwork.changeVitalityPassive(LimitBreakerRules.ID, VitalityPassiveAction.UPGRADE,
                session.data().getRevision());
        // Confirms the purchase went through before any test relies on the passive.
        assertEquals(1, session.data().getAptitudePassiveLevel(LimitBreakerRules.ID));
        return session;
    }

    /** Accepts the pending offer: sneak pressed, as the client reports it, for 25 ticks. */
    private void accept(GameSession session) throws InterruptedException {
        // Uses the nonce of the latest offer, so accept() works only after an offer has reached
        // the client.
        sneakInput(client.limitNonce, true, false);
        session.run("sneak on", "tick 25", "sneak off");
    }

    /** Sent as the client sends it, past the server's 25 ms input interval. */
    private static void sneakInput(long nonce, boolean pressed, boolean menuOpen) throws InterruptedException {
        // The 30 ms pause keeps consecutive inputs beyond the server's 25 ms input interval.
        Thread.sleep(30L);
        LevelingNetwork.sendLimitSneakInput(nonce, pressed, menuOpen);
    }
}
