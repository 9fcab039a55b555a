/*
 * Server-side event handlers for the intellect passives. They lengthen beneficial potion effects,
 * run a per-player night vision state machine every tick and report its on/off state to the
 * client, and cut emerald prices while a merchant menu is open, restoring them afterwards. They
 * also raise damage through a hit-counting expose tracker and per-entity-type field study stacks,
 * and award field study knowledge on kills. Memory keeps part of a player's vanilla experience
 * across death in three steps: death records the total, the drop event records what fell, and
 * respawn pays back the computed remainder. Static maps keyed by player UUID hold night vision
 * state, merchant sessions and expose cooldowns, and clear removes a player's entries.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;
import com.pelnera.levelingsystem.neoforge1211.progression.VanillaExperience;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IntellectPassiveHandler {
    /**
     * Night vision state per player UUID, created lazily by updateNightEyeState and removed by
     * clear.
     */
    private static final Map<UUID, NightEyeState> NIGHT_EYE = new ConcurrentHashMap<>();
    /**
     * At most one open discount session per player, holding each changed offer with its original
     * special price diff so the discount can be undone.
     */
    private static final Map<UUID, MerchantDiscountSession> MERCHANT_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Expose tracker keyed by target entity UUID and shared across all players, so an expose
     * started by one player also boosts damage from others.
     */
    private static final CapstoneMeters.ExposeTracker EXPOSE = new CapstoneMeters.ExposeTracker();
    /**
     * Wall-clock millis until which the player's most recent expose duration plus cooldown runs;
     * written when an expose starts and read by exposeCooldownRemainingMillis.
     */
    private static final Map<UUID, Long> LAST_EXPOSE_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Flag written into the dead entity's persistent data so field study knowledge is awarded at
     * most once for that entity.
     */
    private static final String FIELD_STUDY_REWARDED = "solslevelingsystem.field_study_rewarded";

    private IntellectPassiveHandler() {
    }

    /**
     * Returns the remaining cooldown clamped at zero: until 10000 and now 7500 give 2500, and a
     * time past until gives 0. A null player or a missing entry also gives 0.
     */
    public static long exposeCooldownRemainingMillis(ServerPlayer player, long now) {
        if (player == null) return 0L;
        Long until = LAST_EXPOSE_COOLDOWN_UNTIL.get(player.getUUID());
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /**
     * Lowest priority, so higher-priority listeners run before the duration is lengthened.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPotionAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        MobEffectInstance incoming = event.getEffectInstance();
        // Only positive-duration, non-instant, beneficial effects qualify; harmful and instant
        // effects keep their vanilla duration.
        if (incoming == null
                || incoming.getDuration() <= 0
                || incoming.getEffect().value().isInstantenous()
                || !incoming.getEffect().value().isBeneficial()) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        int level = activeLevel(optional.get(), "solslevelingsystem:int/potion_proficient");
        if (level <= 0) {
            return;
        }
        // The extended duration comes from IntellectPassiveRules. A copy with the same effect,
        // amplifier and display flags but the new duration is then passed to update on the
        // incoming instance.
        int duration = IntellectPassiveRules.extendedPotionDurationTicks(incoming.getDuration(), level);
        incoming.update(new MobEffectInstance(
                incoming.getEffect(),
                duration,
                incoming.getAmplifier(),
                incoming.isAmbient(),
                incoming.isVisible(),
                incoming.showIcon()
        ));
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            // Without progress data the level is treated as 0, which switches night vision off and
            // tells the client once.
            updateNightEyeState(player, 0);
            return;
        }
        PlayerProgressData data = optional.get();
        updateNightEyeState(player, activeLevel(data, "solslevelingsystem:int/night_eye"));

        // This checks the raw passive level, not activeLevel, so knowledge is cleared only when
        // field study has no level at all, not when it is merely disabled or gated.
        if (data.getAptitudePassiveLevel("solslevelingsystem:int/field_study") <= 0
                && !data.copyFieldStudyKnowledge(System.currentTimeMillis()).isEmpty()) {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // Any earlier discount session is undone on every container open, before new discounts are
        // applied, so discounts never stack on the same offers.
        restoreMerchantSession(player.getUUID());
        if (!(event.getContainer() instanceof MerchantMenu)) {
            return;
        }

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        int level = activeLevel(optional.get(), "solslevelingsystem:int/merchants_wit");
        if (level <= 0) {
            return;
        }
        MerchantOffers offers = ((MerchantMenu) event.getContainer()).getOffers();
        List<OfferPrice> changed = new ArrayList<>();
        for (MerchantOffer offer : offers) {
            ItemStack cost = offer.getCostA();
            // Only offers whose first cost is emeralds with a count above 1 are discounted.
            if (cost.isEmpty() || cost.getItem() != Items.EMERALD || cost.getCount() <= 1) {
                continue;
            }
            // For example, a cost of 10 discounted to 8 gives a discount of 2. The old special
            // price diff is saved first, and then lowered by 2.
            int discounted = IntellectPassiveRules.discountedEmeraldCost(cost.getCount(), level);
            int discount = cost.getCount() - discounted;
            if (discount <= 0) {
                continue;
            }
            changed.add(new OfferPrice(offer, offer.getSpecialPriceDiff()));
            offer.addToSpecialPriceDiff(-discount);
        }
        if (!changed.isEmpty()) {
            // Keyed to the container id so that only closing this same menu restores the prices.
            MERCHANT_SESSIONS.put(player.getUUID(), new MerchantDiscountSession(event.getContainer().containerId, changed));
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer) {
            // Uses the container-aware overload, so closing an unrelated container leaves an
            // active merchant session alone.
            restoreMerchantSession(event.getEntity().getUUID(), event.getContainer().containerId);
        }
    }

    /**
     * High priority lets these multipliers apply before lower-priority listeners see the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFieldStudyDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Skips cancelled or non-positive damage, client-side events and player targets.
        if (event.isCanceled() || event.getAmount() <= 0.0F || target.level().isClientSide || target instanceof Player) {
            return;
        }
        ServerPlayer player = PlayerDamageAttribution.resolveAttackingPlayer(event.getSource(), target);
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();

        // The bonus is read before this hit is recorded, so the hit that starts an expose is not
        // boosted by it. For example, a bonus of 0.25 turns 8 damage into 10, capped at
        // Float.MAX_VALUE.
        double exposeBonus = EXPOSE.activeExposeBonus(target.getUUID(), now);
        if (exposeBonus > 0.0D) {
            event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * (1.0D + exposeBonus)));
        }

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();

        int memLevel = activeLevel(data, "solslevelingsystem:int/memory");
        // Only owned-free, kill-eligible targets count toward expose, and only when the attacker
        // has memory active.
        if (memLevel > 0 && !OwnedEntityDetector.isOwned(target) && CombatProgressionHandler.eligibleKillTarget(target)) {
            boolean newlyExposed = EXPOSE.recordHit(
                    target.getUUID(),
                    now,
                    IntellectPassiveRules.memoryExposeHitsRequired(memLevel),
                    IntellectPassiveRules.memoryExposeHitWindowMillis(),
                    IntellectPassiveRules.memoryExposeDurationMillis(memLevel),
                    IntellectPassiveRules.memoryExposeCooldownMillis(),
                    IntellectPassiveRules.memoryExposeDamageBonus(memLevel)
            );
            if (newlyExposed) {
                // The cooldown end is now + duration + cooldown; with now 0, a duration of 5000
                // and a cooldown of 20000 it is 25000.
                LAST_EXPOSE_COOLDOWN_UNTIL.put(player.getUUID(),
                        now + IntellectPassiveRules.memoryExposeDurationMillis(memLevel)
                                + IntellectPassiveRules.memoryExposeCooldownMillis());
                player.level().playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.7F, 1.35F);
                // The client cue length is converted from seconds to ticks at 20 ticks per second.
                LevelingNetwork.sendPassiveCue(player, "exposed", target.getId(),
                        IntellectPassiveRules.memoryExposeDurationSeconds(memLevel) * 20);
                // Particles are sent only from a server level, which broadcasts them to nearby
                // clients.
                if (target.level() instanceof ServerLevel sw) {
                    sw.sendParticles(ParticleTypes.WITCH,
                            target.getX(),
                            target.getY() + target.getBbHeight() * 0.65D,
                            target.getZ(),
                            14, 0.4D, 0.45D, 0.4D, 0.06D);
                    sw.sendParticles(ParticleTypes.ENCHANTED_HIT,
                            target.getX(),
                            target.getY() + target.getBbHeight() * 0.75D,
                            target.getZ(),
                            8, 0.35D, 0.35D, 0.35D, 0.1D);
                }
            }
        }

        // Field study multiplies after expose, so the two compound. For example, 10 damage with
        // expose 0.25 becomes 12.5; with 0.05 per stack and 3 stacks the multiplier is 1.15,
        // giving 14.375.
        int level = activeLevel(data, "solslevelingsystem:int/field_study");
        if (level <= 0) {
            return;
        }
        String type = entityTypeId(target);
        if (type.isEmpty()) {
            return;
        }
        // Stacks are looked up by entity type at the current time; zero stacks means no bonus.
        int stacks = data.getFieldStudyStacks(type, now);
        if (stacks <= 0) {
            return;
        }
        double multiplier = 1.0D + IntellectPassiveRules.fieldStudyDamagePerStack(level) * stacks;
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
    }

    /**
     * Lowest priority so the final cancelled state is seen before awarding.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCreatureDefeated(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // The rewarded flag stops a second award if a death event fires again for the same entity.
        if (event.isCanceled()
                || target.level().isClientSide
                || target instanceof Player
                || target.getPersistentData().getBoolean(FIELD_STUDY_REWARDED)) {
            return;
        }
        ServerPlayer player = PlayerDamageAttribution.resolveKillingPlayer(target, event.getSource());
        if (player == null) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()
                || activeLevel(optional.get(), "solslevelingsystem:int/field_study") <= 0
                || !CombatProgressionHandler.isEligibleKnowledgeTarget(target)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Exposure is read before the target is removed from the tracker, since removal would lose
        // it.
        boolean wasExposed = EXPOSE.isExposed(target.getUUID(), now);
        EXPOSE.remove(target.getUUID()); // stop tracking the dead target

        int memLevel = activeLevel(optional.get(), "solslevelingsystem:int/memory");

        String type = entityTypeId(target);
        // The base credit scales with the spawn origin multiplier. When the target was exposed and
        // the memory level allows it, a positive credit is raised to the field study maximum; a
        // zero credit stays zero.
        int credit = IntellectPassiveRules.fieldStudyKillCreditUnits(
                CombatProgressionHandler.spawnOriginMultiplier(target));
        if (wasExposed
                && IntellectPassiveRules.memoryExposeGrantsMaxFieldStudy(memLevel)
                && credit > 0) {
            credit = IntellectPassiveRules.fieldStudyMaximumUnits();
        }
        if (type.isEmpty() || credit <= 0) {
            return;
        }
        // The flag is set just before the award, and only when knowledge is actually granted.
        target.getPersistentData().putBoolean(FIELD_STUDY_REWARDED, true);
        optional.get().awardFieldStudyKnowledge(type, credit,
                now, IntellectPassiveRules.fieldStudyDurationMillis());
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData data = optional.get();
        data.clearMemoryDeath();
        LevelingService.INSTANCE.markDirty(player);
        if (player.isSpectator() || player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        int level = activeLevel(data, "solslevelingsystem:int/memory");
        if (level <= 0) {
            return;
        }
        // Records the available vanilla experience, the vanilla orb drop limit for the current
        // level, and the memory level. Respawn later reads these.
        int total = VanillaExperience.available(player);
        if (total <= 0) {
            return;
        }
        data.recordMemoryDeath(
                total,
                IntellectPassiveRules.vanillaDeathOrbLimit(player.experienceLevel),
                level
        );
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerExperienceDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            if (data.getMemoryPendingPassiveLevel() > 0) {
                data.setMemoryPendingDroppedExperience(event.getDroppedExperience());
                LevelingService.INSTANCE.markDirty(player);
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int level = data.getMemoryPendingPassiveLevel();
            if (level <= 0) {
                return;
            }
            int retained = IntellectPassiveRules.retainedDeathExperience(
                    data.getMemoryPendingTotalExperience(),
                    data.getMemoryPendingDroppedExperience(),
                    level
            );
            data.clearMemoryDeath();
            LevelingService.INSTANCE.markDirty(player);
            if (retained > 0) {
                VanillaExperience.addDirect(player, retained);
            }
        });
    }

    /**
     * Drops the player's expose cooldown and night vision state, and tells the client night vision
     * is off if it was last reported on. It also undoes any open merchant discounts and clears
     * field study knowledge.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        LAST_EXPOSE_COOLDOWN_UNTIL.remove(player.getUUID());
        NightEyeState state = NIGHT_EYE.remove(player.getUUID());
        if (state != null && state.lastSentActive) {
            LevelingNetwork.sendNightEyeState(player, false);
        }
        restoreMerchantSession(player.getUUID());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Same effect as clear.
     */
    public static void clearSession(ServerPlayer player) {
        clear(player);
    }


    /**
     * Night vision state machine for one tick. Night means a sky-lit dimension with day time in
     * [13000, 23000). Dark means raw brightness at eye level at or below the rule maximum.
     * Enclosed means no sky light, underwater, or a motion-blocking non-leaf top more than one
     * block above the eyes.
     */
    private static void updateNightEyeState(ServerPlayer player, int level) {
        NightEyeState state = NIGHT_EYE.computeIfAbsent(player.getUUID(), ignored -> new NightEyeState());
        long now = player.level().getGameTime();
        // A change of passive level restarts all timers but keeps the last reported state.
        if (state.passiveLevel != level) {
            state.reset(level);
        }
        boolean active = false;
        if (level > 0) {
            BlockPos eyes = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
            // Normalises negative day time: -1000 % 24000 is -1000, and adding 24000 gives 23000.
            long dayTime = player.level().getDayTime() % 24000L;
            if (dayTime < 0L) {
                dayTime += 24000L;
            }
            boolean normalSky = player.level().dimensionType().hasSkyLight();
            boolean night = normalSky && dayTime >= 13000L && dayTime < 23000L;
            int brightness = player.level().getMaxLocalRawBrightness(eyes);
            boolean dark = brightness <= IntellectPassiveRules.nightEyeDarkLightMaximum();
            int roofY = player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eyes.getX(), eyes.getZ());
            boolean enclosed = !normalSky || player.isUnderWater() || roofY > eyes.getY() + 1;
            // Continuous mode is valid at night or when dark and enclosed. It turns on at once at
            // night, otherwise after 20 ticks of continuous validity, and stays on for a 30-tick
            // grace period after validity is lost.
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                boolean valid = night || dark && enclosed;
                if (valid) {
                    if (state.validSinceGameTime < 0L) {
                        state.validSinceGameTime = now;
                    }
                    state.invalidSinceGameTime = -1L;
                    active = night || now - state.validSinceGameTime >= 20L;
                } else if (state.lastSentActive) {
                    if (state.invalidSinceGameTime < 0L) {
                        state.invalidSinceGameTime = now;
                    }
                    active = now - state.invalidSinceGameTime < 30L;
                    if (!active) {
                        state.validSinceGameTime = -1L;
                    }
                } else {
                    state.validSinceGameTime = -1L;
                }
            } else if (state.activeUntilGameTime > now) {
                active = true;
                if (!night) {
                    state.canAdapt = true;
                }
            } else {
                if (state.activeUntilGameTime > 0L) {
                    state.activeUntilGameTime = 0L;
                    state.darkSinceGameTime = -1L;
                }
                // A non-night tick re-arms adaptation and resets its timer. At night, adaptation
                // counts ticks from the first night tick, then opens a vision window and blocks
                // further adaptation until the next non-night tick.
                if (!night) {
                    state.canAdapt = true;
                    state.darkSinceGameTime = -1L;
                } else if (state.canAdapt) {
                    if (state.darkSinceGameTime < 0L) {
                        state.darkSinceGameTime = now;
                    }
                    if (now - state.darkSinceGameTime >= IntellectPassiveRules.nightEyeAdaptationTicks(level)) {
                        state.activeUntilGameTime = now + IntellectPassiveRules.nightEyeVisionDurationTicks(level);
                        state.darkSinceGameTime = -1L;
                        state.canAdapt = false;
                        active = true;
                    }
                }
            }
        }
        // Sends on the first call and afterwards only when the state changes.
        if (!state.sent || state.lastSentActive != active) {
            state.sent = true;
            state.lastSentActive = active;
            LevelingNetwork.sendNightEyeState(player, active);
        }
    }


    /**
     * Returns the passive level only if passives are enabled globally and for this id, the level
     * is positive, the player level meets the configured requirement, and the effective scholar
     * rank meets the required rank; otherwise it returns 0.
     */
    private static int activeLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !data.isAptitudePassiveEnabled(id)) {
            return 0;
        }
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) {
            return 0;
        }
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) {
            return 0;
        }
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(),
                LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement()
        );
        return allocation.rank("solslevelingsystem:int/scholar") >= IntellectPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    /**
     * Returns the entity type's registry key as a string, or an empty string when there is no key.
     */
    private static String entityTypeId(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? "" : id.toString();
    }

    /**
     * Unconditional restore, used on container open and in clear.
     */
    private static void restoreMerchantSession(UUID playerId) {
        MerchantDiscountSession session = MERCHANT_SESSIONS.remove(playerId);
        if (session != null) {
            session.restore();
        }
    }

    /**
     * Restores only when the session belongs to this container. remove(key, value) ensures the
     * session removed is the one that was checked.
     */
    private static void restoreMerchantSession(UUID playerId, int containerId) {
        MerchantDiscountSession session = MERCHANT_SESSIONS.get(playerId);
        if (session != null && session.containerId == containerId && MERCHANT_SESSIONS.remove(playerId, session)) {
            session.restore();
        }
    }

    /**
     * Timestamps are in game ticks. -1 marks an unset since-time, and an activeUntil of 0 means no
     * open vision window. sent and lastSentActive track what the client was last told.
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

        /**
         * sent and lastSentActive are kept, so a level change alone sends nothing unless the
         * active state changes.
         */
        void reset(int level) {
            this.passiveLevel = Math.max(0, level);
            this.darkSinceGameTime = -1L;
            this.activeUntilGameTime = 0L;
            this.validSinceGameTime = -1L;
            this.invalidSinceGameTime = -1L;
            this.canAdapt = true;
        }
    }

    /**
     * One discounted offer with the special price diff it had before the discount.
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
     * Discounts applied in one merchant menu, tied to its container id.
     */
    private static final class MerchantDiscountSession {
        final int containerId;
        final List<OfferPrice> prices;

        MerchantDiscountSession(int containerId, List<OfferPrice> prices) {
            this.containerId = containerId;
            this.prices = prices;
        }

        /**
         * Writes the saved value back instead of adding the discount again, so any other change to
         * a non-zero diff made while the menu was open is replaced.
         */
        void restore() {
            for (OfferPrice price : prices) {
                // A villager resets its special prices to zero when trading stops; keep that reset.
                if (price.offer.getSpecialPriceDiff() == 0) continue;
                price.offer.setSpecialPriceDiff(price.originalSpecialPrice);
            }
        }
    }
}
