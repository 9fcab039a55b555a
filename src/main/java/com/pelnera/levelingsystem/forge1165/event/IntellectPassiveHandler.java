/*
 * Applies Scholar aptitude passives on the server by reacting to Forge events: longer potion
 * effects, a night-eye state machine run on each player tick, temporary merchant price cuts,
 * damage bonuses from target exposure and field-study stacks, and experience kept across death.
 * Every effect goes through activeLevel, which turns a passive id into a usable level only when
 * config, toggles, player level and Scholar rank all allow it. Concurrent static maps keyed by
 * player UUID carry night-eye timing, open merchant discounts and expose cooldowns between events,
 * while the EXPOSE tracker is keyed by target UUID. Memory's death flow spans three events that
 * must run in order: death records a pending state, the experience drop adds the dropped amount,
 * and respawn pays out and clears it.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;
import com.pelnera.levelingsystem.forge1165.progression.VanillaExperience;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.MerchantOffer;
import net.minecraft.item.MerchantOffers;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameRules;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.PotionEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Applies the Scholar passive effects that need combat, potion, tick, or merchant events. */
public final class IntellectPassiveHandler {
    /**
     * Per-player night-eye timers, created lazily by updateNightEyeState and removed only by
     * clear; it also remembers what was last sent to the client so packets go out only on change.
     */
    private static final Map<UUID, NightEyeState> NIGHT_EYE = new ConcurrentHashMap<>();
    /**
     * Open merchant discounts per player, kept so the saved prices can be written back on close,
     * on the next container open, or in clear.
     */
    private static final Map<UUID, MerchantDiscountSession> MERCHANT_SESSIONS =
            new ConcurrentHashMap<>();
    /**
     * Hit counts and expose windows per target; the calls pass only the target's UUID, so hits
     * from different players on one target feed the same entry.
     */
    private static final CapstoneMeters.ExposeTracker EXPOSE = new CapstoneMeters.ExposeTracker();
    /**
     * Wall-clock millisecond time at which a player's last expose plus its cooldown ends, set when
     * an expose starts and read by exposeCooldownRemainingMillis.
     */
    private static final Map<UUID, Long> LAST_EXPOSE_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Persistent-data flag put on a defeated creature once field-study credit is granted, so a
     * repeated death event for the same entity grants nothing more.
     */
    private static final String FIELD_STUDY_REWARDED =
            "solslevelingsystem.field_study_rewarded";

    private IntellectPassiveHandler() {}

    /**
     * Returns 0 for a null player, no record, or an end already passed; e.g. a stored end of 10000
     * with now at 7500 gives 2500, with now at 12000 gives 0. now must come from
     * System.currentTimeMillis to match the stored value.
     */
    public static long exposeCooldownRemainingMillis(ServerPlayerEntity player, long now) {
        if (player == null) return 0L;
        Long until = LAST_EXPOSE_COOLDOWN_UNTIL.get(player.func_110124_au());
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /**
     * Lowest priority lets other listeners act on the effect first. Only an effect with a positive
     * length that passes both checks on its effect type is extended, and only when Potion
     * Proficient is active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPotionAdded(PotionEvent.PotionAddedEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        EffectInstance incoming = event.getPotionEffect();
        if (incoming == null || incoming.func_76459_b() <= 0
                || incoming.func_188419_a().func_76403_b() || !incoming.func_188419_a().func_188408_i()) {
            return;
        }

        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        int level = activeLevel(optional.get(), "solslevelingsystem:int/potion_proficient");
        if (level <= 0) return;

        int duration = IntellectPassiveRules.extendedPotionDurationTicks(
                incoming.func_76459_b(), level);
        // Builds a copy that keeps every other constructor argument and swaps in only the extended
        // length, then loads it into the incoming instance so the effect applied to the player
        // carries the new value.
        incoming.func_199308_a(new EffectInstance(incoming.func_188419_a(), duration, incoming.func_76458_c(),
                incoming.func_82720_e(), incoming.func_188418_e(), incoming.func_205348_f()));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            // Even without progress data the level-0 update runs, so a night-eye state the client
            // was told is active gets switched off.
            updateNightEyeState(player, 0);
            return;
        }
        PlayerProgressData data = optional.get();
        updateNightEyeState(player, activeLevel(data, "solslevelingsystem:int/night_eye"));

        // Uses the raw passive level, not activeLevel, so stored knowledge is wiped only once the
        // passive is unlearned, not while it is just disabled or gated; the emptiness check keeps
        // data from being marked dirty on every tick.
        int fieldStudy = data.getAptitudePassiveLevel("solslevelingsystem:int/field_study");
        if (fieldStudy <= 0 && !data.copyFieldStudyKnowledge(System.currentTimeMillis()).isEmpty()) {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // Any earlier session is restored first, whatever container is opening, so a previous
        // merchant's prices never stay lowered and a new session never replaces one that was not
        // restored.
        restoreMerchantSession(player.func_110124_au());
        if (!(event.getContainer() instanceof MerchantContainer)) return;

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        int level = activeLevel(optional.get(), "solslevelingsystem:int/merchants_wit");
        if (level <= 0) return;

        MerchantOffers offers = ((MerchantContainer) event.getContainer()).func_217051_h();
        List<OfferPrice> changed = new ArrayList<>();
        // For each offer whose cost stack is non-empty, is Items.field_151166_bC and holds more
        // than one item, the discount is the cost minus discountedEmeraldCost; e.g. a cost of 10
        // with a target of 8 gives 2, so the offer's special-price value is shifted by -2 after
        // its earlier value is saved.
        for (MerchantOffer offer : offers) {
            ItemStack cost = offer.func_222205_b();
            if (cost.func_190926_b() || cost.func_77973_b() != Items.field_151166_bC
                    || cost.func_190916_E() <= 1) continue;
            int target = IntellectPassiveRules.discountedEmeraldCost(cost.func_190916_E(), level);
            int discount = cost.func_190916_E() - target;
            // A rule result at or above the current cost gives no saving, so the offer is left
            // unchanged and unrecorded.
            if (discount <= 0) continue;
            changed.add(new OfferPrice(offer, offer.func_222212_l()));
            offer.func_222207_a(-discount);
        }
        if (!changed.isEmpty()) {
            // Stores the container id so that only closing this same container restores the
            // prices; a session is made only when some offer changed.
            MERCHANT_SESSIONS.put(player.func_110124_au(),
                    new MerchantDiscountSession(event.getContainer().field_75152_c, changed));
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        // A close of any other container id leaves the session and its discounts in place.
        restoreMerchantSession(event.getPlayer().func_110124_au(), event.getContainer().field_75152_c);
    }

    /**
     * High priority lets the expose and field-study multipliers change the amount before
     * normal-priority listeners read it. Cancelled hits, non-positive amounts and player targets
     * are skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFieldStudyDamage(LivingHurtEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (event.isCanceled() || event.getAmount() <= 0 || target.field_70170_p.field_72995_K
                || target instanceof PlayerEntity) {
            return;
        }
        ServerPlayerEntity player = PlayerDamageAttribution.resolveAttackingPlayer(
                event.getSource(), target);
        if (player == null) return;
        long now = System.currentTimeMillis();
        // The expose bonus is read before the data lookup, so it boosts any attacking player, even
        // one without Memory; e.g. a bonus of 0.25 turns 8 damage into 10, capped at
        // Float.MAX_VALUE.
        double exposeBonus = EXPOSE.activeExposeBonus(target.func_110124_au(), now);
        if (exposeBonus > 0.0D) {
            event.setAmount((float) Math.min(Float.MAX_VALUE,
                    event.getAmount() * (1.0D + exposeBonus)));
            // Particles are spawned only when the target's world is a ServerWorld.
            if (target.field_70170_p instanceof ServerWorld) {
                ((ServerWorld) target.field_70170_p).func_195598_a(ParticleTypes.field_197622_o,
                        target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.6D,
                        target.func_226281_cx_(), 5, 0.35D, 0.35D, 0.35D, 0.08D);
            }
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData data = optional.get();

        int memLevel = activeLevel(data, "solslevelingsystem:int/memory");
        // Owned entities and targets CombatProgressionHandler rejects as kill targets build no
        // expose progress.
        if (memLevel > 0 && !OwnedEntityDetector.isOwned(target)
                && CombatProgressionHandler.eligibleKillTarget(target)) {
            boolean newlyExposed = EXPOSE.recordHit(target.func_110124_au(), now,
                    IntellectPassiveRules.memoryExposeHitsRequired(memLevel),
                    IntellectPassiveRules.memoryExposeHitWindowMillis(),
                    IntellectPassiveRules.memoryExposeDurationMillis(memLevel),
                    IntellectPassiveRules.memoryExposeCooldownMillis(),
                    IntellectPassiveRules.memoryExposeDamageBonus(memLevel));
            // The sound, client cue and particles run only on the hit recordHit reports as newly
            // exposing the target.
            if (newlyExposed) {
                // The cooldown end is now plus duration plus cooldown; e.g. 5000 and 20000 at now
                // 100000 stores 125000.
                LAST_EXPOSE_COOLDOWN_UNTIL.put(player.func_110124_au(), now
                        + IntellectPassiveRules.memoryExposeDurationMillis(memLevel)
                        + IntellectPassiveRules.memoryExposeCooldownMillis());
                player.field_70170_p.func_184133_a(null, target.func_233580_cy_(),
                        SoundEvents.field_190021_aL, SoundCategory.PLAYERS, 0.75F, 1.35F);
                // The cue length is the expose duration in seconds times 20, e.g. 5 seconds gives
                // 100.
                LevelingNetwork.sendPassiveCue(player, "exposed",
                        target.func_145782_y(),
                        IntellectPassiveRules.memoryExposeDurationSeconds(memLevel) * 20);
                if (target.field_70170_p instanceof ServerWorld) {
                    ServerWorld sw = (ServerWorld) target.field_70170_p;
                    sw.func_195598_a(ParticleTypes.field_197607_R,
                            target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.65D,
                            target.func_226281_cx_(), 14, 0.4D, 0.45D, 0.4D, 0.06D);
                    sw.func_195598_a(ParticleTypes.field_197622_o,
                            target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.75D,
                            target.func_226281_cx_(), 8, 0.35D, 0.35D, 0.35D, 0.1D);
                }
            }
        }

        // Field study multiplies on top of any expose bonus already applied; e.g. 0.02 per stack
        // with 5 stacks gives 1.10, so 8 damage raised to 10 by expose ends at 11.
        int level = activeLevel(data, "solslevelingsystem:int/field_study");
        if (level <= 0) return;
        String type = entityTypeId(target);
        // A type missing from the entity registry gives an empty id and no bonus.
        if (type.isEmpty()) return;
        int stacks = data.getFieldStudyStacks(type, now);
        if (stacks <= 0) return;
        double multiplier = 1.0D + IntellectPassiveRules.fieldStudyDamagePerStack(level) * stacks;
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCreatureDefeated(LivingDeathEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (event.isCanceled() || target.field_70170_p.field_72995_K || target instanceof PlayerEntity
                || target.getPersistentData().func_74767_n(FIELD_STUDY_REWARDED)) {
            return;
        }
        ServerPlayerEntity player = PlayerDamageAttribution.resolveKillingPlayer(
                target, event.getSource());
        if (player == null) return;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent() || activeLevel(optional.get(), "solslevelingsystem:int/field_study") <= 0
                || !CombatProgressionHandler.isEligibleKnowledgeTarget(target)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The expose state is read, then the target's tracker entry is dropped, but only for kills
        // that pass the field-study and eligibility checks above.
        boolean wasExposed = EXPOSE.isExposed(target.func_110124_au(), now);
        EXPOSE.remove(target.func_110124_au());

        int memLevel = activeLevel(optional.get(), "solslevelingsystem:int/memory");
        String type = entityTypeId(target);
        // Credit scales with the target's spawn-origin multiplier; if the target was exposed and
        // the Memory level allows it, positive credit is raised to the field-study maximum, while
        // zero credit stays zero.
        int credit = IntellectPassiveRules.fieldStudyKillCreditUnits(
                CombatProgressionHandler.spawnOriginMultiplier(target));
        if (wasExposed && IntellectPassiveRules.memoryExposeGrantsMaxFieldStudy(memLevel)
                && credit > 0) {
            credit = IntellectPassiveRules.fieldStudyMaximumUnits();
        }
        if (type.isEmpty() || credit <= 0) return;
        // The flag is set only once credit is certain, right before the award, so a death that
        // earned nothing does not block a later one.
        target.getPersistentData().func_74757_a(FIELD_STUDY_REWARDED, true);
        optional.get().awardFieldStudyKnowledge(type, credit, now,
                IntellectPassiveRules.fieldStudyDurationMillis());
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Starts Memory's death flow; any older pending record is cleared first so it never
        // carries into this death, even when no new record is made below.
        if (event.isCanceled() || !(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData data = optional.get();
        data.clearMemoryDeath();
        LevelingService.INSTANCE.markDirty(player);
        // Nothing is recorded when either of these player or game-rule checks holds.
        if (player.func_175149_v()
                || player.field_70170_p.func_82736_K().func_223586_b(GameRules.field_223600_c)) {
            return;
        }
        int level = activeLevel(data, "solslevelingsystem:int/memory");
        if (level <= 0) return;

        int total = VanillaExperience.available(player);
        if (total <= 0) return;
        // Stores the available experience, a limit from vanillaDeathOrbLimit based on the player's
        // field_71068_ca value, and the Memory level for the respawn payout.
        data.recordMemoryDeath(total,
                IntellectPassiveRules.vanillaDeathOrbLimit(player.field_71068_ca), level);
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerExperienceDrop(LivingExperienceDropEvent event) {
        // Lowest priority so the saved amount is the final one after other listeners adjust it; it
        // is stored only while a Memory death is pending.
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.getMemoryPendingPassiveLevel() <= 0) return;
            data.setMemoryPendingDroppedExperience(event.getDroppedExperience());
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int level = data.getMemoryPendingPassiveLevel();
            if (level <= 0) return;
            int retained = IntellectPassiveRules.retainedDeathExperience(
                    data.getMemoryPendingTotalExperience(), data.getMemoryPendingDroppedExperience(),
                    level);
            data.clearMemoryDeath();
            LevelingService.INSTANCE.markDirty(player);
            if (retained > 0) VanillaExperience.addDirect(player, retained);
        });
    }

    /**
     * Resets all per-player state: the client is told to turn night-eye off only if it was last
     * told it was on, any open merchant discount is restored, and field-study knowledge is wiped
     * and saved.
     */
    public static void clear(ServerPlayerEntity player) {
        if (player == null) return;
        LAST_EXPOSE_COOLDOWN_UNTIL.remove(player.func_110124_au());
        NightEyeState state = NIGHT_EYE.remove(player.func_110124_au());
        if (state != null && state.lastSentActive) {
            LevelingNetwork.sendNightEyeState(player, false);
        }
        restoreMerchantSession(player.func_110124_au());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    // Alias of clear(ServerPlayerEntity).
    public static void clearSession(ServerPlayerEntity player) { clear(player); }

    /**
     * Runs every tick. A level change resets all timers; level 0 keeps active false. Continuous
     * levels turn on at once at night or after 20 ticks dark and enclosed, and linger under 30
     * ticks once conditions fail. Other levels need a night adaptation period, then stay on for a
     * set vision duration.
     */
    private static void updateNightEyeState(ServerPlayerEntity player, int level) {
        NightEyeState state = NIGHT_EYE.computeIfAbsent(player.func_110124_au(), ignored ->
                new NightEyeState());
        long now = player.field_70170_p.func_82737_E();
        if (state.passiveLevel != level) {
            state.reset(level);
        }
        boolean active = false;
        if (level > 0) {
            BlockPos eyes = new BlockPos(player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_());
            // Brings day time into 0..23999; the fix-up handles negatives, e.g. -100 % 24000 is
            // -100 and becomes 23900.
            long dayTime = player.field_70170_p.func_72820_D() % 24000L;
            if (dayTime < 0L) dayTime += 24000L;
            boolean normalSky = player.field_70170_p.func_230315_m_().func_218272_d();
            // Night counts only in worlds with a normal sky, for day times 13000 up to 22999.
            boolean night = normalSky && dayTime >= 13000L && dayTime < 23000L;
            int brightness = player.field_70170_p.func_201696_r(eyes);
            boolean dark = brightness <= IntellectPassiveRules.nightEyeDarkLightMaximum();
            int roofY = player.field_70170_p.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                    eyes.func_177958_n(), eyes.func_177952_p());
            // Enclosed when the world lacks a normal sky, the player check passes, or the top
            // motion-blocking non-leaf block is more than one above eye level; e.g. eyes at 64
            // with a roof at 66 counts, a roof at 65 does not.
            boolean enclosed = !normalSky
                    || player.func_204231_K() || roofY > eyes.func_177956_o() + 1;
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                boolean valid = night || (dark && enclosed);
                if (valid) {
                    if (state.validSinceGameTime < 0L) state.validSinceGameTime = now;
                    state.invalidSinceGameTime = -1L;
                    // At night it is active at once; in dark enclosed spots only once 20 ticks
                    // have passed since validSinceGameTime.
                    active = night || now - state.validSinceGameTime >= 20L;
                } else if (state.lastSentActive) {
                    // Grace period after conditions fail; once it ends the valid timer is cleared,
                    // so re-entering darkness restarts the 20-tick wait.
                    if (state.invalidSinceGameTime < 0L) state.invalidSinceGameTime = now;
                    active = now - state.invalidSinceGameTime < 30L;
                    if (!active) state.validSinceGameTime = -1L;
                } else {
                    state.validSinceGameTime = -1L;
                }
            } else if (state.activeUntilGameTime > now) {
                active = true;
                if (!night) state.canAdapt = true;
            } else {
                // The window has expired, so it and the dark timer are cleared.
                if (state.activeUntilGameTime > 0L) {
                    state.activeUntilGameTime = 0L;
                    state.darkSinceGameTime = -1L;
                }
                if (!night) {
                    state.canAdapt = true;
                    state.darkSinceGameTime = -1L;
                } else if (state.canAdapt) {
                    if (state.darkSinceGameTime < 0L) state.darkSinceGameTime = now;
                    if (now - state.darkSinceGameTime
                            >= IntellectPassiveRules.nightEyeAdaptationTicks(level)) {
                        state.activeUntilGameTime = now
                                + IntellectPassiveRules.nightEyeVisionDurationTicks(level);
                        state.darkSinceGameTime = -1L;
                        state.canAdapt = false;
                        active = true;
                    }
                }
            }
        }
        // Sends on the first evaluation and afterwards only when the active flag changes.
        if (!state.sent || state.lastSentActive != active) {
            state.sent = true;
            state.lastSentActive = active;
            LevelingNetwork.sendNightEyeState(player, active);
        }
    }

    /**
     * Returns the stored level only if passives are on in config, this passive is toggled on, the
     * player level meets the config need for this level, and the effective Scholar rank meets the
     * rule; otherwise 0. A failing gate disables the effect without touching the stored level.
     */
    private static int activeLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled(id)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:int/scholar")
                >= IntellectPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    private static String entityTypeId(LivingEntity entity) {
        // Returns the registry id as text, or an empty string when the type is not registered.
        ResourceLocation id = ForgeRegistries.ENTITIES.getKey(entity.func_200600_R());
        return id == null ? "" : id.toString();
    }

    private static void restoreMerchantSession(UUID playerId) {
        // Unconditional restore, used on container open and in clear where any stored session must
        // end.
        MerchantDiscountSession session = MERCHANT_SESSIONS.remove(playerId);
        if (session != null) session.restore();
    }

    private static void restoreMerchantSession(UUID playerId, int containerId) {
        MerchantDiscountSession session = MERCHANT_SESSIONS.get(playerId);
        // remove(key, value) succeeds only if the map still holds this exact session, so a session
        // replaced meanwhile is neither removed nor restored twice.
        if (session != null && session.containerId == containerId
                && MERCHANT_SESSIONS.remove(playerId, session)) {
            session.restore();
        }
    }

    /**
     * Timers hold game-time values with -1 meaning unset; activeUntilGameTime 0 means no vision
     * window; passiveLevel detects level changes; sent stays false until the first packet.
     */
    private static final class NightEyeState {
        int passiveLevel;
        long darkSinceGameTime = -1L;
        long activeUntilGameTime;
        long validSinceGameTime = -1L;
        long invalidSinceGameTime = -1L;
        boolean canAdapt = true;
        boolean sent;
        boolean lastSentActive;

        void reset(int level) {
            passiveLevel = Math.max(0, level);
            darkSinceGameTime = -1L;
            activeUntilGameTime = 0L;
            validSinceGameTime = -1L;
            invalidSinceGameTime = -1L;
            canAdapt = true;
        }
    }

    /**
     * Pairs a discounted offer with its special-price value from before the discount.
     */
    private static final class OfferPrice {
        final MerchantOffer offer;
        final int originalSpecialPrice;

        OfferPrice(MerchantOffer offer, int originalSpecialPrice) {
            this.offer = offer;
            this.originalSpecialPrice = originalSpecialPrice;
        }
    }

    /**
     * Discounts applied for one merchant container, identified by its container id.
     */
    private static final class MerchantDiscountSession {
        final int containerId;
        final List<OfferPrice> prices;

        MerchantDiscountSession(int containerId, List<OfferPrice> prices) {
            this.containerId = containerId;
            this.prices = prices;
        }

        /**
         * Writes each saved value back unless the current one is zero.
         */
        void restore() {
            for (OfferPrice price : prices) {
                // A villager resets its special prices to zero when trading stops; keep that reset.
                if (price.offer.func_222212_l() == 0) continue;
                price.offer.func_222209_b(price.originalSpecialPrice);
            }
        }
    }
}
