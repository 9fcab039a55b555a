/*
 * Applies the Intellect passives on the server by reacting to Forge events: longer durations for
 * newly added potion effects, cheaper merchant offers while a merchant menu is open, a per-tick
 * vision flag sent to the client, extra damage and kill credit against studied mob types, an
 * Expose mark built from repeated hits, and part of a player's experience given back after death.
 * Every passive is read through activeLevel, which returns zero unless the config switch, the
 * player's toggle, the player-level gate and the scholar rank gate all pass. Per-player state sits
 * in static concurrent maps keyed by UUID, and clear empties them and restores prices when a
 * session ends. The death, experience-drop and respawn handlers share one pending record in the
 * player's data, written at death, topped up at the drop and paid out at respawn.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.CapstoneMeters;
import com.pelnera.levelingsystem.core.passive.IntellectPassiveRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;
import com.pelnera.levelingsystem.forge1201.progression.VanillaExperience;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class IntellectPassiveHandler {
    /**
     * Vision state per player UUID, created on the player's first tick and removed only by clear.
     */
    private static final Map<UUID, NightEyeState> NIGHT_EYE = new ConcurrentHashMap<>();
    /**
     * At most one discount session per player; opening any container first restores the previous
     * session, so prices are never discounted twice.
     */
    private static final Map<UUID, MerchantDiscountSession> MERCHANT_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Hit counts and Expose windows are tracked per target entity UUID, not per attacker, so any
     * attributed player's hit on an exposed target gets the bonus.
     */
    private static final CapstoneMeters.ExposeTracker EXPOSE = new CapstoneMeters.ExposeTracker();
    /**
     * Wall-clock milliseconds at which a player's last Expose window plus its cooldown ends;
     * entries are replaced on each new Expose and removed only by clear.
     */
    private static final Map<UUID, Long> LAST_EXPOSE_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Boolean key in the target's persistent data that marks it as having already paid Field Study
     * credit.
     */
    private static final String FIELD_STUDY_REWARDED =
            "solslevelingsystem.field_study_rewarded";

    private IntellectPassiveHandler() {
    }

    /**
     * Returns the milliseconds left, never negative, and zero for a null player or no record; with
     * until 5000 and now 3200 it returns 1800, and with now 6000 it returns 0.
     */
    public static long exposeCooldownRemainingMillis(ServerPlayer player, long now) {
        if (player == null) return 0L;
        Long until = LAST_EXPOSE_COOLDOWN_UNTIL.get(player.m_20148_());
        return until == null ? 0L : Math.max(0L, until - now);
    }

    /**
     * Lowest priority, so the duration is lengthened after other handlers have acted on the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPotionAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        MobEffectInstance incoming = event.getEffectInstance();
        // Skips instances with no positive duration, those whose effect returns true from m_8093_,
        // and those whose effect returns false from m_19486_.
        if (incoming == null || incoming.m_19557_() <= 0
                || incoming.m_19544_().m_8093_()
                || !incoming.m_19544_().m_19486_()) return;

        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        int level = activeLevel(optional.get(), "solslevelingsystem:int/potion_proficient");
        if (level <= 0) return;

        // The new length comes from the rules class, given the original duration in ticks and the
        // passive level.
        int duration = IntellectPassiveRules.extendedPotionDurationTicks(
                incoming.m_19557_(), level);
        // Builds a new instance that keeps the effect type, amplifier and the other three values,
        // changes only the duration, and hands it to m_19558_ on the incoming instance.
        incoming.m_19558_(new MobEffectInstance(
                incoming.m_19544_(), duration, incoming.m_19564_(),
                incoming.m_19571_(), incoming.m_19572_(), incoming.m_19575_()));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players, so each player is updated once
        // per tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.player;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            // Missing data counts as level zero, which turns the vision off and tells the client
            // if it was last told it was on.
            updateNightEyeState(player, 0);
            return;
        }

        PlayerProgressData data = optional.get();
        updateNightEyeState(player, activeLevel(data, "solslevelingsystem:int/night_eye"));
        // Checks the raw stored level, not activeLevel, so knowledge is wiped only when the
        // passive is not owned at all; a disabled or gated passive keeps its knowledge.
        if (data.getAptitudePassiveLevel("solslevelingsystem:int/field_study") <= 0
                && !data.copyFieldStudyKnowledge(System.currentTimeMillis()).isEmpty()) {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // A player can quit or die without cleanly closing the merchant screen.
        // Restore the previous generated session before evaluating the next one.
        restoreMerchantSession(player.m_20148_());
        // The restore above runs for every container opened, before the merchant check.
        if (!(event.getContainer() instanceof MerchantMenu)) return;

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        int level = activeLevel(optional.get(), "solslevelingsystem:int/merchants_wit");
        if (level <= 0) return;

        MerchantOffers offers = ((MerchantMenu) event.getContainer()).m_40075_();
        List<OfferPrice> changed = new ArrayList<>();
        for (MerchantOffer offer : offers) {
            ItemStack cost = offer.m_45358_();
            // Only offers whose first cost stack is not empty, is Items.f_42616_ and has a count
            // above one are touched; a cost of one item stays as it is.
            if (cost.m_41619_() || cost.m_41720_() != Items.f_42616_ || cost.m_41613_() <= 1) {
                continue;
            }
            // For a cost count of 10 and a target of 8 the discount is 2, and m_45353_(-2) applies
            // it; the special price from before the change is saved first.
            int target = IntellectPassiveRules.discountedEmeraldCost(cost.m_41613_(), level);
            int discount = cost.m_41613_() - target;
            if (discount <= 0) continue;
            changed.add(new OfferPrice(offer, offer.m_45377_()));
            offer.m_45353_(-discount);
        }
        // A session is stored only when at least one offer changed, tagged with the container id
        // so only the matching close restores it.
        if (!changed.isEmpty()) {
            MERCHANT_SESSIONS.put(
                    player.m_20148_(), new MerchantDiscountSession(event.getContainer().f_38840_, changed));
        }
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        // Restores only when the closing container id matches the stored session.
        restoreMerchantSession(event.getEntity().m_20148_(), event.getContainer().f_38840_);
    }

    /**
     * High priority, so handlers at normal or lower priority see the amount already raised by
     * Expose and Field Study.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFieldStudyDamage(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        // Returns for cancelled events, non-positive amounts, targets whose level has f_46443_
        // set, and player targets.
        if (event.isCanceled()
                || event.getAmount() <= 0.0F
                || target.m_9236_().f_46443_
                || target instanceof Player) return;

        ServerPlayer player = PlayerDamageAttribution.resolveAttackingPlayer(
                event.getSource(), target);
        if (player == null) return;

        long now = System.currentTimeMillis();
        // The Expose bonus is applied before the attacker's data is read, so it holds even for a
        // player without the memory passive or without data.
        double exposeBonus = EXPOSE.activeExposeBonus(target.m_20148_(), now);
        if (exposeBonus > 0.0) {
            // With 10 damage and a bonus of 0.25 the amount becomes 12.5; the Float.MAX_VALUE cap
            // keeps the cast from reaching infinity.
            event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * (1.0 + exposeBonus)));
        }

        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData data = optional.get();

        int memLevel = activeLevel(data, "solslevelingsystem:int/memory");
        if (memLevel > 0
                && // Owned mobs never build up or refresh an Expose window.
                !OwnedEntityDetector.isOwned(target)
                && CombatProgressionHandler.eligibleKillTarget(target)) {
            // recordHit returns true only when this hit opens a new window; the rules supply the
            // hit count, the window for those hits, the duration, the cooldown and the bonus for
            // this level.
            boolean newlyExposed = EXPOSE.recordHit(target.m_20148_(), now,
                    IntellectPassiveRules.memoryExposeHitsRequired(memLevel),
                    IntellectPassiveRules.memoryExposeHitWindowMillis(),
                    IntellectPassiveRules.memoryExposeDurationMillis(memLevel),
                    IntellectPassiveRules.memoryExposeCooldownMillis(),
                    IntellectPassiveRules.memoryExposeDamageBonus(memLevel));
            if (newlyExposed) {
                // The player's cooldown end is now plus duration plus cooldown: with now 1000,
                // duration 4000 and cooldown 10000 it is 15000.
                LAST_EXPOSE_COOLDOWN_UNTIL.put(player.m_20148_(),
                        now + IntellectPassiveRules.memoryExposeDurationMillis(memLevel)
                                + IntellectPassiveRules.memoryExposeCooldownMillis());
                player.m_9236_().m_5594_(null, target.m_20183_(),
                        SoundEvents.f_11887_, SoundSource.PLAYERS, 0.7F, 1.35F);
                // The cue length is the Expose duration in seconds times 20.
                LevelingNetwork.sendPassiveCue(player, "exposed",
                        target.m_19879_(), IntellectPassiveRules.memoryExposeDurationSeconds(memLevel) * 20);
                // Particles are spawned only when the target's level is a ServerLevel.
                if (target.m_9236_() instanceof ServerLevel sw) {
                    sw.m_8767_(ParticleTypes.f_123771_, target.m_20185_(),
                            target.m_20186_() + target.m_20206_() * 0.65, target.m_20189_(), 14,
                            0.4, 0.45, 0.4, 0.06);
                    sw.m_8767_(ParticleTypes.f_123808_, target.m_20185_(),
                            target.m_20186_() + target.m_20206_() * 0.75, target.m_20189_(), 8,
                            0.35, 0.35, 0.35, 0.1);
                }
            }
        }

        // Field Study stacks are kept per entity type id and multiply the amount after Expose, so
        // the two compound.
        int level = activeLevel(data, "solslevelingsystem:int/field_study");
        if (level <= 0) return;
        String type = entityTypeId(target);
        if (type.isEmpty()) return;
        int stacks = data.getFieldStudyStacks(type, now);
        if (stacks <= 0) return;

        // With 0.05 per stack and 3 stacks the multiplier is 1.15; after a 1.25 Expose bonus, 10
        // damage becomes 12.5 and then 14.375.
        double multiplier = 1.0 + IntellectPassiveRules.fieldStudyDamagePerStack(level) * stacks;
        event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * multiplier));
    }

    /**
     * Lowest priority, so a cancellation by any other handler is seen and no credit is given.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCreatureDefeated(LivingDeathEvent event) {
        LivingEntity target = event.getEntity();
        // Field Study credit is calculated at death; the persistent flag keeps one
        // entity from granting credit twice.
        if (event.isCanceled()
                || target.m_9236_().f_46443_
                || target instanceof Player
                || target.getPersistentData().m_128471_(FIELD_STUDY_REWARDED)) {
            return;
        }

        ServerPlayer player = PlayerDamageAttribution.resolveKillingPlayer(
                target, event.getSource());
        if (player == null) return;
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()
                || activeLevel(optional.get(), "solslevelingsystem:int/field_study") <= 0
                || !CombatProgressionHandler.isEligibleKnowledgeTarget(target)) return;

        long now = System.currentTimeMillis();
        // The Expose entry is read and then removed here only after the checks above pass; deaths
        // that return earlier leave it in the tracker.
        boolean wasExposed = EXPOSE.isExposed(target.m_20148_(), now);
        EXPOSE.remove(target.m_20148_());
        int memLevel = activeLevel(optional.get(), "solslevelingsystem:int/memory");
        String type = entityTypeId(target);
        // Credit units come from the spawn origin multiplier; Expose raises them to the maximum
        // only when they are already positive and the memory level allows it.
        int credit = IntellectPassiveRules.fieldStudyKillCreditUnits(
                CombatProgressionHandler.spawnOriginMultiplier(target));
        if (wasExposed && IntellectPassiveRules.memoryExposeGrantsMaxFieldStudy(memLevel) && credit > 0) {
            credit = IntellectPassiveRules.fieldStudyMaximumUnits();
        }
        // The rewarded flag is set only when credit is actually awarded, so a death that earns
        // nothing does not mark the entity.
        if (type.isEmpty() || credit <= 0) return;
        target.getPersistentData().m_128379_(FIELD_STUDY_REWARDED, true);
        // Adds the units for this type, stamped with now and the rules' duration in milliseconds.
        optional.get().awardFieldStudyKnowledge(type, credit, now,
                IntellectPassiveRules.fieldStudyDurationMillis());
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) return;
        PlayerProgressData data = optional.get();

        // Discard any earlier pending record; spectators and keepInventory deaths
        // lose no experience, so nothing is recorded for them.
        data.clearMemoryDeath();
        LevelingService.INSTANCE.markDirty(player);
        // The return comes after the clear, so no stale record survives a death that records
        // nothing.
        if (player.m_5833_() || player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }

        int level = activeLevel(data, "solslevelingsystem:int/memory");
        if (level <= 0) return;
        // Nothing is recorded when the player has no experience to lose.
        int total = VanillaExperience.available(player);
        if (total <= 0) return;

        // Stores the total, a drop limit that the rules derive from f_36078_, and the memory
        // level, so the respawn handler can compute what to give back.
        data.recordMemoryDeath(total, IntellectPassiveRules.vanillaDeathOrbLimit(player.f_36078_), level);
        LevelingService.INSTANCE.markDirty(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerExperienceDrop(LivingExperienceDropEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            // The dropped amount is stored only when onPlayerDeath left a pending record.
            if (data.getMemoryPendingPassiveLevel() > 0) {
                data.setMemoryPendingDroppedExperience(event.getDroppedExperience());
                LevelingService.INSTANCE.markDirty(player);
            }
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int level = data.getMemoryPendingPassiveLevel();
            if (level <= 0) return;
            // The rules compute the amount kept from the total, the dropped amount and the level
            // stored at death, not the current level.
            int retained = IntellectPassiveRules.retainedDeathExperience(
                    data.getMemoryPendingTotalExperience(),
                    data.getMemoryPendingDroppedExperience(), level);
            // The record is cleared before experience is added, so a second respawn event pays
            // nothing.
            data.clearMemoryDeath();
            LevelingService.INSTANCE.markDirty(player);
            if (retained > 0) {
                VanillaExperience.addDirect(player, retained);
            }
        });
    }

    /**
     * Ends a player's session: drops the cooldown and vision state, turns client vision off if it
     * was on, restores merchant prices, and wipes Field Study knowledge.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        LAST_EXPOSE_COOLDOWN_UNTIL.remove(player.m_20148_());
        NightEyeState state = NIGHT_EYE.remove(player.m_20148_());
        // The client is told only when it was last told the vision was on.
        if (state != null && state.lastSentActive) {
            LevelingNetwork.sendNightEyeState(player, false);
        }
        restoreMerchantSession(player.m_20148_());
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            data.clearFieldStudyKnowledge();
            LevelingService.INSTANCE.markDirty(player);
        });
    }

    /**
     * Same as clear.
     */
    public static void clearSession(ServerPlayer player) {
        clear(player);
    }

    /**
     * Called every tick with the current active level; works out whether vision is on and sends
     * the result only when it changes.
     */
    private static void updateNightEyeState(ServerPlayer player, int level) {
        NightEyeState state = NIGHT_EYE.computeIfAbsent(player.m_20148_(), ignored -> new NightEyeState());
        // The value from the level's m_46467_ is the clock for every timer in the state.
        long now = player.m_9236_().m_46467_();
        // A level change resets the timers but keeps sent and lastSentActive, so syncing still
        // compares against what the client was last told.
        if (state.passiveLevel != level) {
            state.reset(level);
        }

        boolean active = false;
        if (level > 0) {
            BlockPos eyes = BlockPos.m_274561_(
                    player.m_20185_(), player.m_20188_(), player.m_20189_());
            // Floor modulo: a raw value of -1000 gives -1000 and then 23000.
            long dayTime = player.m_9236_().m_46468_() % 24000L;
            if (dayTime < 0L) dayTime += 24000L;
            boolean normalSky = player.m_9236_().m_6042_().f_223549_();
            // Night needs the f_223549_ flag set and a day time from 13000 up to but not including
            // 23000.
            boolean night = normalSky && dayTime >= 13000L && dayTime < 23000L;
            int brightness = player.m_9236_().m_46803_(eyes);
            boolean dark = brightness <= IntellectPassiveRules.nightEyeDarkLightMaximum();
            // Covered when a motion-blocking block sits more than one block above the eyes.
            int roofY = player.m_9236_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, eyes.m_123341_(), eyes.m_123343_());
            // Also counts as enclosed when the f_223549_ flag is false or m_5842_ returns true.
            boolean enclosed = !normalSky || player.m_5842_()
                    || roofY > eyes.m_123342_() + 1;

            // Continuous mode turns on at once at night, otherwise after 20 ticks of valid
            // conditions, and stays on for 29 ticks after they stop: valid from 100 means on from
            // 120, and invalid from 500 keeps it on through 529 and off at 530.
            if (IntellectPassiveRules.nightEyeIsContinuousInDarkness(level)) {
                // Night alone suffices; otherwise the eyes must be both dark and covered.
                boolean valid = night || (dark && enclosed);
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
                    // The timed vision, measured in game ticks, has run out.
                    state.activeUntilGameTime = 0L;
                    state.darkSinceGameTime = -1L;
                }
                // Adaptation counts only at night with canAdapt set; after a timed vision it needs
                // a non-night tick first, unless one was already seen while the vision was on.
                if (!night) {
                    state.canAdapt = true;
                    state.darkSinceGameTime = -1L;
                } else if (state.canAdapt) {
                    if (state.darkSinceGameTime < 0L) {
                        state.darkSinceGameTime = now;
                    }
                    // With 100 adaptation ticks and darkness from tick 1000, vision turns on at
                    // 1100 and lasts until 1100 plus the vision duration.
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

        // Sends on the first evaluation and then only when the state flips, which keeps traffic to
        // one packet per change.
        if (!state.sent || state.lastSentActive != active) {
            state.sent = true;
            state.lastSentActive = active;
            LevelingNetwork.sendNightEyeState(player, active);
        }
    }

    /** Applies the global passive switch, the player level gate and the scholar rank gate. */
    private static int activeLevel(PlayerProgressData data, String id) {
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !data.isAptitudePassiveEnabled(id)) return 0;
        int level = data.getAptitudePassiveLevel(id);
        if (level <= 0) return 0;
        // Compares the player level, worked out against the configured cap, with the level this
        // passive needs at this rank.
        if (data.playerLevel(LevelingCommonConfig.playerCap())
                < LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id, level)) return 0;
        // Works out the effective allocation under the aptitude cap and the earned entitlement;
        // the scholar rank must reach the rule's rank, and the result is the full level or zero,
        // never less.
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:int/scholar")
                >= IntellectPassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    private static String entityTypeId(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Returns an empty string when the registry has no key; callers treat that as nothing to
        // track.
        return id == null ? "" : id.toString();
    }

    /**
     * Restores whatever session the player has, with no container check; used on open and by
     * clear.
     */
    private static void restoreMerchantSession(UUID playerId) {
        MerchantDiscountSession session = MERCHANT_SESSIONS.remove(playerId);
        if (session != null) {
            session.restore();
        }
    }

    private static void restoreMerchantSession(UUID playerId, int containerId) {
        MerchantDiscountSession session = MERCHANT_SESSIONS.get(playerId);
        // Bind restoration to the exact menu instance. If a replacement session has
        // already displaced this close event, let its own close/logout path restore it.
        if (session != null && session.containerId == containerId
                && MERCHANT_SESSIONS.remove(playerId, session)) {
            session.restore();
        }
    }

    /**
     * Times of -1 mean not started, and an activeUntilGameTime of 0 means no timed vision is
     * running.
     */
    private static final class NightEyeState {
        int passiveLevel;
        long darkSinceGameTime = -1L;
        long activeUntilGameTime;
        long validSinceGameTime = -1L;
        long invalidSinceGameTime = -1L;
        boolean canAdapt = true;
        /**
         * Stays false until the first message is sent, so the first tick always syncs.
         */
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
     * Pairs an offer with its special price from before the discount.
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
     * The offers changed for one merchant container, tied to that container's id.
     */
    private static final class MerchantDiscountSession {
        final int containerId;
        final List<OfferPrice> prices;

        MerchantDiscountSession(int containerId, List<OfferPrice> prices) {
            this.containerId = containerId;
            this.prices = prices;
        }

        void restore() {
            for (OfferPrice price : prices) {
                // A villager resets its special prices to zero when trading stops; keep that reset.
                if (price.offer.m_45377_() == 0) continue;
                // Writes the saved special price back through m_45359_.
                price.offer.m_45359_(price.originalSpecialPrice);
            }
        }
    }
}
