/*
 * Turns player combat against non-player living entities into bonus damage, mastery experience and
 * kill experience. Spawn events and first level join tag each mob with an origin multiplier and a
 * stat snapshot. Ranged launches are traced from a remembered item through tags written on the
 * projectile, so a later hit can be classified. Incoming damage is raised by mastery level and
 * passives. The post-damage event credits a per-entity ledger in tenths of health, which must
 * still hold the credits when the drops event removes it, weighs contributors and pays out. Three
 * concurrent maps hold this shared state, each bounded and pruned by cleanup.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.progression.MobCombatClassifier;
import com.pelnera.levelingsystem.core.progression.MobEncounterDifficulty;
import com.pelnera.levelingsystem.core.progression.MobExperienceFormula;
import com.pelnera.levelingsystem.core.progression.ProportionalAllocator;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.integration.PartyIntegration;
import com.pelnera.levelingsystem.neoforge1211.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** NeoForge event adapter for mastery damage and pure mob-experience rewards. */
public final class CombatProgressionHandler {
    /**
     * Every persistent-data key below carries this prefix, so these entries stay apart from other
     * keys in the entity's persistent compound.
     */
    private static final String PREFIX = "solslevelingsystem.";
    /**
     * The compound holding the stats captured at first join; calculate, categoryMultiplier, ledger
     * and the eligibility checks read it before falling back to live values.
     */
    private static final String SNAPSHOT = PREFIX + "spawn_snapshot";
    /**
     * The raw origin multiplier written by the spawn events; it is clamped to 0..1 only when
     * copied into the snapshot or read through spawnOriginMultiplier.
     */
    private static final String SPAWN_ORIGIN = PREFIX + "spawn_origin";
    /**
     * Set before the drops handler pays out, so an entity whose drops fire more than once is
     * rewarded only the first time.
     */
    private static final String REWARDED = PREFIX + "death_rewarded";
    /**
     * Set on a non-player living entity after it damages a player; categoryMultiplier feeds it to
     * the classifier.
     */
    private static final String HARMED_PLAYER = PREFIX + "harmed_player";
    /**
     * The projectile keys are written once at join for player-owned projectiles. They hold the
     * classified mastery, the sprint state and the shooter's position at launch, and the presence
     * of the X key marks a projectile as already tagged.
     */
    private static final String PROJECTILE_MASTERY = PREFIX + "projectile_mastery";
    private static final String PROJECTILE_SPRINT = PREFIX + "projectile_sprint";
    private static final String PROJECTILE_X = PREFIX + "projectile_x";
    private static final String PROJECTILE_Y = PREFIX + "projectile_y";
    private static final String PROJECTILE_Z = PREFIX + "projectile_z";
    /** Upper bounds for the tracked per-entity and per-player state. */
    private static final int MAX_LEDGER_ENTITIES = 4_096;
    /**
     * Caps the contributors one ledger tracks; past it a new player is credited only by a killing
     * hit, which evicts the earliest inserted contributor.
     */
    private static final int MAX_CONTRIBUTORS = 128;
    /**
     * Once this many knockback bonuses are pending, a new target gets none unless pruning of
     * entries older than one second frees room.
     */
    private static final int MAX_KNOCKBACK_CONTEXTS = 4_096;
    /**
     * Caps remembered launch items; each player holds at most one entry, so this bounds the
     * distinct players with a pending launch.
     */
    private static final int MAX_LAUNCH_CONTEXTS = 1_024;
    /**
     * The wall-clock age used only for pruning; capturedLaunchItem separately requires the launch
     * to be at most two game ticks old.
     */
    private static final long MAX_LAUNCH_CONTEXT_AGE_MILLIS = 2_000L;
    /**
     * Keyed by the damaged entity's UUID; the map tolerates concurrent access while each
     * LifeLedger synchronizes its own methods.
     */
    private static final Map<UUID, LifeLedger> LEDGERS = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID; onLivingHurt writes an entry and onKnockback removes it on the next
     * knockback of that target.
     */
    private static final Map<UUID, KnockbackContext> KNOCKBACK_CONTEXT = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; a newer remembered launch replaces the older one for the same player.
     */
    private static final Map<UUID, LaunchContext> LAUNCH_CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Resolved once when the class loads; when null, mobExperience reports 0 for every entity
     * except the ender dragon.
     */
    private static final Field MOB_XP_REWARD = findMobExperienceField();

    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private CombatProgressionHandler() {
    }

    /** Records the spawn origin multiplier when a mob passes its spawn position check. */
    @SubscribeEvent
    public static void onCheckSpawn(final MobSpawnEvent.PositionCheck event) {
        // A non-null spawner takes the configured spawner multiplier whatever the spawn type;
        // otherwise originMultiplier maps the spawn type, so a spawner multiplier above 1 still
        // ends up as 1 after clamping.
        event.getEntity().getPersistentData().putDouble(SPAWN_ORIGIN, event.getSpawner() != null
                ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get() : originMultiplier(event.getSpawnType()));
    }

    /** Records the spawn origin multiplier once a mob's spawn is finalized. */
    @SubscribeEvent
    public static void onSpecialSpawn(final FinalizeSpawnEvent event) {
        // Writes the same key as the position check, so whichever of the two events runs last sets
        // the value; the snapshot copies it only when it is first taken at join.
        event.getEntity().getPersistentData().putDouble(SPAWN_ORIGIN, event.getSpawner() != null
                ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get() : originMultiplier(event.getSpawnType()));
    }

    /** Remembers the ranged item a player right-clicks with. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickItem(final PlayerInteractEvent.RightClickItem event) {
        // At the lowest priority and with cancelled events skipped, only right-clicks that other
        // handlers let through are remembered, and only for server-side players.
        if (!event.isCanceled() && event.getEntity() instanceof final ServerPlayer player) {
            rememberLaunchItem(player, event.getItemStack(), event.getHand());
        }
    }

    /** Remembers the bow that looses an arrow when it is held in either hand. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArrowLoose(final ArrowLooseEvent event) {
        // Client-side players are ignored, since launch contexts are kept only on the server.
        if (!(event.getEntity() instanceof final ServerPlayer player)) {
            return;
        }
        // The hand is found by identity of the stack object, not by item type; a bow stack held in
        // neither hand records nothing.
        final InteractionHand hand = player.getMainHandItem() == event.getBow()
                ? InteractionHand.MAIN_HAND
                : player.getOffhandItem() == event.getBow() ? InteractionHand.OFF_HAND : null;
        if (hand != null) {
            rememberLaunchItem(player, event.getBow(), hand);
        }
    }

    /** Snapshots mob stats on first join and tags player projectiles with their launch context. */
    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        // Snapshots and projectile tags are written only on the server.
        if (event.getLevel().isClientSide()) {
            return;
        }
        final Entity entity = event.getEntity();
        // Players never get a snapshot. The check on the existing compound keeps the first
        // snapshot across later joins, so stats changed after the first join do not change the
        // reward.
        if (entity instanceof final LivingEntity living && !(entity instanceof Player)) {
            if (!living.getPersistentData().contains(SNAPSHOT, Tag.TAG_COMPOUND)) {
                // With no origin recorded by a spawn event, the origin defaults to 1.0 before
                // being clamped into the snapshot.
                snapshot(living, living.getPersistentData().contains(SPAWN_ORIGIN)
                        ? living.getPersistentData().getDouble(SPAWN_ORIGIN) : 1.0D);
            }
        }
        // Only projectiles whose owner is a server-side player are tagged; others keep no launch
        // data and fall back to the main hand in resolveMastery.
        if (entity instanceof final Projectile projectile
                && projectile.getOwner() instanceof final ServerPlayer player) {
            final CompoundTag projectileData = projectile.getPersistentData();
            // A projectile that joins again, for example after a reload, keeps its original launch
            // tags because the X key is already present.
            if (!projectileData.contains(PROJECTILE_X)) {
                final ItemStack launching = capturedLaunchItem(projectile, player);
                // A null mastery writes no key, and resolveMastery then judges the shooter's
                // current main hand instead.
                final String mastery = WeaponClassifier.masteryFor(launching, true);
                if (mastery != null) {
                    projectileData.putString(PROJECTILE_MASTERY, mastery);
                }
                // Sprint state and position are frozen at launch, so conditionalPercent measures
                // distance and steadiness from where the shot left rather than where the shooter
                // stands at impact.
                projectileData.putBoolean(PROJECTILE_SPRINT, player.isSprinting());
                projectileData.putDouble(PROJECTILE_X, player.getX());
                projectileData.putDouble(PROJECTILE_Y, player.getY());
                projectileData.putDouble(PROJECTILE_Z, player.getZ());
            }
        }
    }

    /** Adds mastery and passive bonus damage to incoming damage dealt by players. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(final LivingIncomingDamageEvent event) {
        // Client-side, cancelled and non-positive hits are left alone, as is any damage dealt
        // while MasteryNodeHandler reports a splash in progress, so those hits get no bonus here.
        if (event.getEntity().level().isClientSide() || event.isCanceled() || event.getAmount() <= 0.0F
                || MasteryNodeHandler.isInSplash()) {
            return;
        }
        // Attribution yields null when no player is behind the damage, and the hit then keeps its
        // amount.
        final ServerPlayer player = PlayerDamageAttribution.resolveAttackingPlayer(
                event.getSource(), event.getEntity());
        if (player == null) {
            return;
        }
        // A null mastery means the hit fits no mastery path, so no bonus and no post-hit effects
        // apply.
        final String mastery = resolveMastery(event.getSource(), player);
        if (mastery == null) {
            return;
        }
        final Optional<PlayerProgressData> optionalData = LevelingService.INSTANCE.data(player);
        if (optionalData.isEmpty()) {
            return;
        }
        // The configured cap is passed to every level and passive check, so each one judges
        // against the same ceiling.
        final int cap = LevelingCommonConfig.masteryCap();
        final int level = optionalData.get().masteryLevel(mastery, cap);
        final boolean passivesEnabled = LevelingCommonConfig.PASSIVES_ENABLED.get();
        final BalanceParameters.Snapshot balance = BalanceParameters.get();
        final PlayerProgressData data = optionalData.get();
        // Both iron-fists tiers are evaluated for every mastery, but they only matter on the
        // strength path below.
        final boolean impossibleFistsII = PassiveCatalog.isActive(
                data, "solslevelingsystem:str/iron_fists_ii", cap, passivesEnabled);
        final boolean impossibleFistsI = PassiveCatalog.isActive(
                data, "solslevelingsystem:str/iron_fists_i", cap, passivesEnabled);
        // The knockback bonuses of both tiers add up; for example 0.2 and 0.3 give 0.5, and
        // onKnockback then scales the next knockback on this target by 1.5.
        if ("solslevelingsystem:str".equals(mastery) && (impossibleFistsI || impossibleFistsII)) {
            final double impossibleKnockback = (impossibleFistsI
                    ? balance.passive("str_iron_fists_i_knockback") : 0.0D)
                    + (impossibleFistsII
                    ? balance.passive("str_iron_fists_ii_knockback") : 0.0D);
            final long now = System.currentTimeMillis();
            final UUID targetId = event.getEntity().getUUID();
            // An existing entry for the target is overwritten without reserving room; a new one is
            // stored only if reserveKnockbackContext finds space, otherwise this hit's knockback
            // bonus is dropped.
            if (KNOCKBACK_CONTEXT.containsKey(targetId) || reserveKnockbackContext(now)) {
                KNOCKBACK_CONTEXT.put(targetId, new KnockbackContext(impossibleKnockback, now));
            }
        }
        // The base is the amount as left by higher-priority handlers, so their changes are scaled
        // as well.
        final float base = event.getAmount();
        // The mastery's base bonus is the starting fraction; the passive terms below add to it.
        double multiplier = MasteryRules.baseBonus(mastery, level, cap);
        // The charged state is consumed on every mastery hit, so a charge counts toward at most
        // one hit.
        final boolean attackCharged = MasteryNodeHandler.consumeAttackCharged(player);
        boolean masterstrokeTriggered = false;
        boolean qualifiedHit = false;
        final boolean strengthFinalHit = "solslevelingsystem:str".equals(mastery);
        final double finalAddition;
        // Strength adds base times multiplier plus a flat amount, capped absolutely. For example
        // base 6, multiplier 0.5 and flat 2 give 5, and a cap of 4 makes the hit 10.
        if (strengthFinalHit) {
            double flat = (impossibleFistsI ? balance.passive("str_iron_fists_i_flat") : 0.0D)
                    + (impossibleFistsII ? balance.passive("str_iron_fists_ii_flat") : 0.0D);
            if (PassiveCatalog.isActive(data, "solslevelingsystem:str/titan_hands", cap, passivesEnabled)) {
                flat += balance.passive("str_titan_hands_flat");
            }
            // Flat bonuses above already pass passivesEnabled to isActive; the percentage terms
            // here are skipped outright when passives are off.
            if (passivesEnabled) {
                if (attackCharged
                        && PassiveCatalog.isActive(data, "solslevelingsystem:str/haymaker", cap, passivesEnabled)) {
                    multiplier += balance.passive("str_haymaker_damage");
                }
                if (PassiveCatalog.isActive(data, "solslevelingsystem:str/crushing_blows", cap, passivesEnabled)) {
                    // Armor is read live at the moment of the hit, not from the snapshot.
                    final double armor = safeAttribute(event.getEntity(), Attributes.ARMOR);
                    // For example 10 armor at 0.02 per point gives 0.2, which a maximum of 0.15
                    // limits to 0.15.
                    multiplier += Math.min(balance.passive("str_crushing_blows_max"),
                            armor * balance.passive("str_crushing_blows_per_armor"));
                }
                // The counter bonus is consumed here, so it applies to this strength hit only.
                multiplier += MasteryNodeHandler.consumeCounterBonus(player, data, cap, passivesEnabled);
                // The max-health guard keeps the division well defined; the bonus needs the player
                // below half health.
                if (PassiveCatalog.isActive(data, "solslevelingsystem:str/unbreakable", cap, passivesEnabled)
                        && player.getMaxHealth() > 0.0F
                        && player.getHealth() / player.getMaxHealth() < 0.50F) {
                    multiplier += balance.passive("str_unbreakable_damage");
                }
            }
            // The flat amount sits inside the cap, so a large flat bonus can use up the whole cap.
            finalAddition = Math.min(balance.passive("str_damage_cap"),
                    (base * multiplier) + flat);
        } else {
            // Other masteries add the smallest of base times the cap fraction, the absolute cap
            // and base times multiplier. For example base 10, multiplier 0.6, fraction 0.4 and
            // absolute cap 8 give min(4, 8, 6) = 4, so the hit becomes 14.
            if (passivesEnabled) {
                multiplier += conditionalPercent(player, mastery, level, cap,
                        event.getEntity(), event.getSource(), data, passivesEnabled);
                // A triggered masterstroke both adds damage and lifts the hit to the signature cap
                // fraction.
                if ("solslevelingsystem:weapon".equals(mastery)) {
                    masterstrokeTriggered = MasteryNodeHandler.checkWeaponMasterstroke(
                            player, attackCharged, data, cap, passivesEnabled);
                    if (masterstrokeTriggered) {
                        multiplier += balance.passive("weap_masterstroke_damage");
                        qualifiedHit = true;
                    }
                } else if ("solslevelingsystem:range".equals(mastery)) {
                    // The deadeye flag is read from the direct entity, normally the projectile, so
                    // only that shot qualifies.
                    final Entity directEntity = event.getSource().getDirectEntity();
                    if (directEntity != null && directEntity.getPersistentData()
                            .getBoolean("solslevelingsystem.deadeye_shot")) {
                        multiplier += balance.passive("range_deadeye_damage");
                        qualifiedHit = true;
                    }
                }
            }
            // Qualified hits use the signature fraction in place of the classified one; the
            // absolute cap below applies to both.
            final double cappedFraction = qualifiedHit
                    ? balance.passive("signature_damage_cap_fraction")
                    : balance.passive("classified_damage_cap_fraction");
            finalAddition = Math.min(Math.min(base * cappedFraction,
                    balance.passive("classified_damage_cap_absolute")), base * multiplier);
        }
        float resultingDamage = base;
        // A zero, negative or non-finite addition leaves the amount untouched, and the float clamp
        // keeps a huge sum from becoming infinity.
        if (finalAddition > 0.0D && Double.isFinite(finalAddition)) {
            resultingDamage = (float) Math.min(Float.MAX_VALUE, base + finalAddition);
            event.setAmount(resultingDamage);
        }
        // Post-hit effects get the resulting damage even when no bonus was added, and the cleave
        // follows only a triggered masterstroke.
        if (passivesEnabled) {
            MasteryNodeHandler.applyPostHitEffects(player, event.getEntity(), mastery,
                    attackCharged, resultingDamage, data, cap, passivesEnabled);
            if (masterstrokeTriggered) {
                MasteryNodeHandler.triggerMasterstrokeCleave(player, event.getEntity(), resultingDamage);
            }
        }
    }

    /** Records final damage only after health has actually been decremented by LivingEntity. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(final LivingDamageEvent.Post event) {
        // The post event carries the damage actually taken, so zero-damage hits credit nothing and
        // mark nothing.
        final LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || event.getNewDamage() <= 0.0F) {
            return;
        }
        // A player victim marks combat for player or mob attackers, flags a non-player attacker as
        // having harmed a player, and marks danger for attackers whose category multiplier reaches
        // 0.5. Players are never ledger targets, so it returns.
        if (entity instanceof final ServerPlayer protectedPlayer) {
            final Entity source = event.getSource().getEntity();
            if (source instanceof Player || source instanceof Mob) {
                LevelingService.INSTANCE.markCombat(protectedPlayer);
            }
            // The flag is written before the danger check reads categoryMultiplier, so this very
            // hit already counts toward the attacker's classification.
            if (source instanceof final LivingEntity livingSource && !(source instanceof Player)) {
                livingSource.getPersistentData().putBoolean(HARMED_PLAYER, true);
            }
            if (source instanceof final LivingEntity danger
                    && categoryMultiplier(danger) >= 0.5D) {
                LevelingService.INSTANCE.markDanger(protectedPlayer);
            }
            return;
        }
        // Ineligible targets get no ledger, so they yield neither mastery credit nor kill
        // experience.
        if (!eligibleKillTarget(entity)) {
            return;
        }
        final ServerPlayer player = PlayerDamageAttribution.resolveAttackingPlayer(event.getSource(), entity);
        if (player == null) {
            return;
        }
        // Healing applies to direct physical hits outside a splash when the main hand classifies
        // as strength, with the same false argument as the melee path of resolveMastery.
        if (PlayerDamageAttribution.isDirectPhysicalMasteryAttack(event.getSource(), player)
                && !MasteryNodeHandler.isInSplash()
                && "solslevelingsystem:str".equals(
                WeaponClassifier.masteryFor(player.getMainHandItem(), false))) {
            MasteryNodeHandler.applyUnbreakableHealing(player, event.getNewDamage());
        }
        // A null ledger means the ledger map is full and this entity is new; the hit then credits
        // nothing and marks neither combat nor danger.
        final LifeLedger ledger = ledger(entity);
        if (ledger == null) {
            return;
        }
        // The health has already dropped, so the hit that leaves the mob dead is the kill, and the
        // ledger's remaining budget bounds what a hit can credit. Damage is counted in tenths and
        // rounded. Example: 4.26 damage against 20 health gives 43 tenths.
        final long effectiveTenths = Math.max(0L, Math.round(event.getNewDamage() * 10.0D));
        // Only what fits in the remaining health budget is credited, and a killing hit records the
        // player as final hitter even when it credits nothing.
        final long creditedTenths = ledger.credit(player.getUUID(), effectiveTenths,
                System.currentTimeMillis(), entity.isDeadOrDying());
        // Combat is marked for any attributed hit on an eligible target, even one that fits no
        // budget.
        LevelingService.INSTANCE.markCombat(player);
        if (eligibleMasteryTarget(entity)) {
            LevelingService.INSTANCE.markDanger(player);
        }
        // Nothing is credited once the budget is used up or the contributor cap turns a
        // non-killing newcomer away, and no mastery experience follows.
        if (creditedTenths <= 0L) {
            return;
        }
        final String mastery = resolveMastery(event.getSource(), player);
        // Mastery credit needs the stricter target rule: category multiplier at least 0.5 and a
        // positive snapshot origin.
        if (mastery == null || !eligibleMasteryTarget(entity)) {
            return;
        }
        final Optional<PlayerProgressData> masteryData = LevelingService.INSTANCE.data(player);
        if (masteryData.isEmpty()) {
            return;
        }
        final PlayerProgressData data = masteryData.get();
        // NaN marks the first mastery credit for this player, mastery and entity life; the repeat
        // weight is then drawn once and cached in the ledger for the rest of that life.
        double masteryMultiplier = ledger.masteryMultiplier(player.getUUID(), mastery);
        if (!Double.isFinite(masteryMultiplier)) {
            // The token bucket is keyed by mastery and entity type, and the cost is scaled by the
            // health budget in whole points; a 200-tenth budget passes 20.0.
            final ResourceLocation identifier = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            final String typeId = identifier == null ? "minecraft:unknown" : identifier.toString();
            final int tokenCapacity = LevelingCommonConfig.killTokenCapacity();
            final KillTokenBucket bucket = data.tokenBucket(masteryBucketId(mastery, typeId),
                    System.currentTimeMillis(), tokenCapacity);
            final double entityRepeat = bucket.consumeWeighted(System.currentTimeMillis(), tokenCapacity,
                    LevelingCommonConfig.killTokenRefillMillis(),
                    LevelingCommonConfig.MASTERY_DEPLETED_CREDIT_FLOOR.get(),
                    LevelingCommonConfig.masteryRepeatTokenCost(ledger.healthBudgetTenths / 10.0D, tokenCapacity));
            // The origin and the repeat weight multiply; setMasteryMultiplier clamps the product
            // to 0..1, and a non-finite product becomes 0.
            masteryMultiplier = spawnOriginMultiplier(entity) * entityRepeat;
            ledger.setMasteryMultiplier(player.getUUID(), mastery, masteryMultiplier);
            LevelingService.INSTANCE.markDirty(player);
        }
        // Scaling keeps the fractional remainder per mastery in the ledger, so small hits still
        // add up across the entity's life.
        long scaledTenths = ledger.scaleMasteryCredit(
                player.getUUID(), mastery, creditedTenths, masteryMultiplier);
        // The reason id uses the mastery's path, so "solslevelingsystem:weapon" yields
        // "solslevelingsystem:mastery/weapon/effective_damage"; the applied amount returned
        // replaces the scaled one.
        scaledTenths = LevelingService.INSTANCE.awardMasteryExperienceTenthsApplied(player, mastery,
                scaledTenths, "solslevelingsystem:mastery/"
                + mastery.substring(mastery.indexOf(':') + 1) + "/effective_damage");
        // The limit-breaker record receives the amount the service reports as applied.
        LimitBreakerHandler.recordMastery(player, entity, mastery, scaledTenths);
    }

    /** Rewards independent contribution; mastery was already credited from the same ledger at the instant of damage. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDrops(final LivingDropsEvent event) {
        // With receiveCanceled set, this runs even when another handler cancels the drops; it
        // skips client side, players, living entities not dead and entities already rewarded.
        final LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || entity instanceof Player || !entity.isDeadOrDying()
                || entity.getPersistentData().getBoolean(REWARDED)) {
            return;
        }
        // The flag is set and the ledger removed before any payout, so no later event can pay
        // again or credit this life further.
        entity.getPersistentData().putBoolean(REWARDED, true);
        final LifeLedger ledger = LEDGERS.remove(entity.getUUID());
        if (ledger == null || !eligibleKillTarget(entity)) {
            // Every exit, including this one, still calls awardPlayerExperienceBonuses, with an
            // empty map when no kill experience is paid.
            LimitBreakerHandler.awardPlayerExperienceBonuses(entity, Collections.emptyMap());
            return;
        }
        final long now = System.currentTimeMillis();
        // The window is configured in seconds and converted to milliseconds; contributions outside
        // it or below the minimum fraction drop out, except for the final hitter.
        final Map<UUID, Long> weights = ledger.eligibleContributions(
                now, LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 1_000L,
                LevelingCommonConfig.MINIMUM_CONTRIBUTION.get());
        if (weights.isEmpty()) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(entity, Collections.emptyMap());
            return;
        }
        // The award is computed from the join snapshot, with live values only for missing keys.
        final MobExperienceFormula.Result calculation = calculate(entity);
        if (calculation.award <= 0) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(entity, Collections.emptyMap());
            return;
        }
        // The allocator splits the award across the contribution weights, keyed by player UUID.
        final Map<UUID, Long> shares = ProportionalAllocator.allocate(calculation.award, weights);
        final Map<ServerPlayer, Long> distribution = new LinkedHashMap<>();
        final ResourceLocation identifier = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        final String typeId = identifier == null ? "minecraft:unknown" : identifier.toString();

        for (final Map.Entry<UUID, Long> entry : shares.entrySet()) {
            // Players who are offline, or a missing server, are skipped, as are zero shares.
            final ServerPlayer player = entity.getServer() == null
                    ? null : entity.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || entry.getValue() <= 0L) {
                continue;
            }
            final Optional<PlayerProgressData> data = LevelingService.INSTANCE.data(player);
            if (data.isEmpty()) {
                continue;
            }
            final int tokenCapacity = LevelingCommonConfig.killTokenCapacity();
            // The kill token bucket is keyed by entity type id alone, apart from the mastery
            // buckets, and the floor and token cost both depend on the size of the share.
            final double multiplier = data.get().tokenBucket(typeId, now, tokenCapacity).consumeWeighted(now,
                    tokenCapacity, LevelingCommonConfig.killTokenRefillMillis(),
                    LevelingCommonConfig.killRepeatFloor(entry.getValue()),
                    LevelingCommonConfig.repeatTokenCost(entry.getValue(), tokenCapacity));
            // The share is scaled and rounded; for example a share of 12 with weight 0.5 pays 6,
            // and a result of 0 pays nothing.
            final long adjustedReward = Math.max(0L, Math.round(entry.getValue() * multiplier));
            if (adjustedReward > 0L) {
                distribution.put(player, adjustedReward);
            }
        }
        // The distribution map keeps the order of the shares and is handed to the party
        // integration with the kill's type, dimension and position.
        PartyIntegration.distribute(distribution, typeId, entity.level().dimension(), entity.position());
        LimitBreakerHandler.awardPlayerExperienceBonuses(entity, distribution);
    }

    /** Removes stale ledgers and expired knockback and launch contexts. */
    public static void cleanup(final long nowMillis) {
        // Ledgers live at least 60 seconds, or twice the contribution window when that is longer;
        // a 45-second window gives 90,000 ms.
        final long maximumAge = Math.max(60_000L, LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 2_000L);
        final Iterator<Map.Entry<UUID, LifeLedger>> iterator = LEDGERS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().getValue().lastTouched > maximumAge) {
                iterator.remove();
            }
        }
        // If age pruning still leaves too many ledgers, the least recently touched are removed
        // until the limit holds; two-argument remove skips an entry already replaced by a new
        // ledger.
        if (LEDGERS.size() > MAX_LEDGER_ENTITIES) {
            final List<Map.Entry<UUID, LifeLedger>> entries = new ArrayList<>(LEDGERS.entrySet());
            entries.sort(Comparator.comparingLong(entry -> entry.getValue().lastTouched));
            for (int index = 0; index < entries.size() - MAX_LEDGER_ENTITIES; ++index) {
                LEDGERS.remove(entries.get(index).getKey(), entries.get(index).getValue());
            }
        }
        // Knockback bonuses older than one second and launch contexts older than two seconds are
        // dropped, matching the ages used when those maps are full.
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry -> nowMillis - entry.getValue().timeMillis > 1_000L);
        LAUNCH_CONTEXTS.entrySet().removeIf(entry ->
                nowMillis - entry.getValue().timeMillis > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
    }

    private static void rememberLaunchItem(final ServerPlayer player, final ItemStack stack,
                                           final InteractionHand hand) {
        // Only stacks that classify as ranged mastery are remembered; a missing hand or an empty
        // stack records nothing.
        if (stack == null || stack.isEmpty() || hand == null
                || !"solslevelingsystem:range".equals(WeaponClassifier.masteryFor(stack, true))) {
            return;
        }
        final long now = System.currentTimeMillis();
        // A player who already has an entry is always updated; a new player when the map is full
        // first triggers pruning of stale entries and is skipped if none freed room.
        if (!LAUNCH_CONTEXTS.containsKey(player.getUUID()) && LAUNCH_CONTEXTS.size() >= MAX_LAUNCH_CONTEXTS) {
            LAUNCH_CONTEXTS.entrySet().removeIf(entry ->
                    now - entry.getValue().timeMillis > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
            if (LAUNCH_CONTEXTS.size() >= MAX_LAUNCH_CONTEXTS) {
                return;
            }
        }
        // A single-item copy is stored, so later changes to the held stack do not alter the
        // remembered one.
        final ItemStack capturedStack = stack.copy();
        capturedStack.setCount(1);
        LAUNCH_CONTEXTS.put(player.getUUID(), new LaunchContext(capturedStack, hand,
                player.level().dimension(), player.level().getGameTime(), now));
    }

    /**
     * A thrown trident always counts as a trident item; otherwise the item in active use wins,
     * then a remembered launch.
     */
    private static ItemStack capturedLaunchItem(final Projectile projectile, final ServerPlayer player) {
        if (projectile instanceof ThrownTrident) {
            return new ItemStack(Items.TRIDENT);
        }
        // A drawn bow or crossbow still in use at launch is the most direct evidence, so it is
        // checked before the remembered context.
        final ItemStack activeUse = player.getUseItem();
        if (!activeUse.isEmpty()
                && "solslevelingsystem:range".equals(WeaponClassifier.masteryFor(activeUse, true))) {
            return activeUse.copy();
        }
        // The remembered item counts only in the same dimension, within two game ticks of the
        // launch, with time not running backwards, and with the same item still in the remembered
        // hand; otherwise the empty stack is returned.
        final LaunchContext context = LAUNCH_CONTEXTS.get(player.getUUID());
        if (context != null && context.dimension.equals(player.level().dimension())
                && player.level().getGameTime() >= context.gameTime
                && player.level().getGameTime() - context.gameTime <= 2L
                && player.getItemInHand(context.hand).getItem() == context.stack.getItem()) {
            return context.stack.copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Builds the formula input from the join snapshot, reading live attributes only for missing
     * keys, and returns the formula's result. The ender dragon's declared experience is fixed at
     * 500, the boss tag adds the configured multiplier, and the origin defaults to 1.0 when the
     * snapshot has none.
     */
    public static MobExperienceFormula.Result calculate(final LivingEntity entity) {
        final CompoundTag snapshot = entity.getPersistentData().getCompound(SNAPSHOT);
        final MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = snapshot.contains("health") ? snapshot.getDouble("health") : entity.getMaxHealth();
        input.armor = snapshot.contains("armor")
                ? snapshot.getDouble("armor") : entity.getAttributeValue(Attributes.ARMOR);
        input.toughness = snapshot.contains("toughness")
                ? snapshot.getDouble("toughness") : entity.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        input.attackDamage = snapshot.contains("attack")
                ? snapshot.getDouble("attack") : entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        input.movementSpeed = snapshot.contains("speed")
                ? snapshot.getDouble("speed") : entity.getAttributeValue(Attributes.MOVEMENT_SPEED);
        input.declaredExperience = entity.getType() == EntityType.ENDER_DRAGON
                ? 500.0D
                : snapshot.contains("declared_xp")
                ? snapshot.getDouble("declared_xp") : mobExperience(entity);
        input.bossMultiplier = entity.getType().is(LevelingTags.BOSSES)
                ? LevelingCommonConfig.MOB_BOSS_MULTIPLIER.get() : 1.0D;
        input.encounterMultiplier = MobEncounterDifficulty.multiplier(
                entity.getType() == EntityType.ENDER_DRAGON,
                input.baseHealth, input.armor, input.toughness, input.attackDamage, input.declaredExperience);
        input.categoryMultiplier = categoryMultiplier(entity);
        input.originMultiplier = snapshot.contains("origin") ? snapshot.getDouble("origin") : 1.0D;
        input.awardCap = LevelingCommonConfig.KILL_XP_CAP.get();
        return MobExperienceFormula.calculate(input, LevelingCommonConfig.mobExperienceLimits());
    }

    /**
     * Health is floored at 1 and the origin clamped to 0..1, so an origin of 1.5 is stored as 1.0
     * and -0.2 as 0.0.
     */
    private static void snapshot(final LivingEntity entity, final double origin) {
        final CompoundTag snapshot = new CompoundTag();
        snapshot.putDouble("health", Math.max(1.0D, entity.getMaxHealth()));
        snapshot.putDouble("armor", safeAttribute(entity, Attributes.ARMOR));
        snapshot.putDouble("toughness", safeAttribute(entity, Attributes.ARMOR_TOUGHNESS));
        snapshot.putDouble("attack", safeAttribute(entity, Attributes.ATTACK_DAMAGE));
        snapshot.putDouble("speed", safeAttribute(entity, Attributes.MOVEMENT_SPEED));
        snapshot.putDouble("declared_xp", mobExperience(entity));
        snapshot.putDouble("origin", Math.max(0.0D, Math.min(1.0D, origin)));
        entity.getPersistentData().put(SNAPSHOT, snapshot);
    }

    /**
     * Entities lacking the attribute report 0 rather than having the value read.
     */
    private static double safeAttribute(final LivingEntity entity, final Holder<Attribute> attribute) {
        return entity.getAttribute(attribute) == null ? 0.0D : entity.getAttributeValue(attribute);
    }

    /**
     * Spawn types are matched by enum name. Reinforcements and spawners take configured
     * multipliers, the listed bred, summoned, commanded, egg, bucket, conversion and dispenser
     * types give 0, and any other type, or null, gives 1.
     */
    private static double originMultiplier(final MobSpawnType spawnType) {
        if (spawnType == null) {
            return 1.0D;
        }
        final String spawnName = spawnType.name();
        if ("REINFORCEMENT".equals(spawnName)) {
            return LevelingCommonConfig.MOB_REINFORCEMENT_MULTIPLIER.get();
        }
        if ("SPAWNER".equals(spawnName)) {
            return LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get();
        }
        return "BREEDING".equals(spawnName) || "MOB_SUMMONED".equals(spawnName)
                || "COMMAND".equals(spawnName) || "SPAWN_EGG".equals(spawnName)
                || "BUCKET".equals(spawnName) || "CONVERSION".equals(spawnName)
                || "DISPENSER".equals(spawnName) ? 0.0D : 1.0D;
    }

    /**
     * An entity qualifies when it is not a player, not invulnerable, not tagged denied or
     * training, not owned, and either tagged valid or classified with a positive category
     * multiplier.
     */
    static boolean eligibleKillTarget(final LivingEntity entity) {
        return !(entity instanceof Player)
                && !entity.isInvulnerable()
                && !entity.getType().is(LevelingTags.DENIED)
                && !entity.getType().is(LevelingTags.TRAINING)
                && !OwnedEntityDetector.isOwned(entity)
                && (entity.getType().is(LevelingTags.VALID) || categoryMultiplier(entity) > 0.0D);
    }

    /**
     * A null entity is rejected before the kill-target rule is applied.
     */
    public static boolean isEligibleKnowledgeTarget(final LivingEntity entity) {
        return entity != null && eligibleKillTarget(entity);
    }

    /**
     * Shares the exclusions of the kill-target rule; with hostileOnly a valid tag or a category
     * multiplier of at least 0.5 is needed, otherwise any Mob qualifies.
     */
    public static boolean isEligibleLuckTarget(final LivingEntity entity, final boolean hostileOnly) {
        if (entity == null || entity instanceof Player || entity.isInvulnerable()
                || entity.getType().is(LevelingTags.DENIED) || entity.getType().is(LevelingTags.TRAINING)
                || OwnedEntityDetector.isOwned(entity)) {
            return false;
        }
        return hostileOnly
                ? entity.getType().is(LevelingTags.VALID) || categoryMultiplier(entity) >= 0.5D
                : entity instanceof Mob;
    }

    /**
     * Prefers the snapshot origin, then the raw spawn origin, then 1.0; the result is clamped to
     * 0..1, and a null entity or non-finite value gives 0.
     */
    public static double spawnOriginMultiplier(final LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        final CompoundTag snapshot = entity.getPersistentData().getCompound(SNAPSHOT);
        final double origin = snapshot.contains("origin") ? snapshot.getDouble("origin")
                : entity.getPersistentData().contains(SPAWN_ORIGIN)
                ? entity.getPersistentData().getDouble(SPAWN_ORIGIN) : 1.0D;
        return Double.isFinite(origin) ? Math.max(0.0D, Math.min(1.0D, origin)) : 0.0D;
    }

    public static boolean hasHarmedPlayer(final LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(HARMED_PLAYER);
    }

    /**
     * For example "solslevelingsystem:range" and "minecraft:zombie" give
     * "solslevelingsystem:mastery_repetition/range/minecraft/zombie".
     */
    private static String masteryBucketId(final String mastery, final String typeId) {
        final String path = mastery == null ? "unknown" : mastery.substring(mastery.indexOf(':') + 1);
        return "solslevelingsystem:mastery_repetition/" + path + "/" + typeId.replace(':', '/');
    }

    /**
     * A missing snapshot origin reads as 0, so an entity without a snapshot never yields mastery
     * experience, unlike spawnOriginMultiplier, which defaults to 1.
     */
    private static boolean eligibleMasteryTarget(final LivingEntity entity) {
        final CompoundTag snapshot = entity.getPersistentData().getCompound(SNAPSHOT);
        return eligibleKillTarget(entity) && categoryMultiplier(entity) >= 0.5D
                && snapshot.getDouble("origin") > 0.0D;
    }

    /**
     * Builds the classifier input from tags, entity type, the harmed-player flag and the current
     * target. Because those last two change during an entity's life, the multiplier can differ
     * from one call to the next. Attack damage comes from the snapshot when present.
     */
    private static double categoryMultiplier(final LivingEntity entity) {
        final MobCombatClassifier.Input input = new MobCombatClassifier.Input();
        input.boss = entity.getType().is(LevelingTags.BOSSES);
        input.aggressiveNeutral = entity.getType().is(LevelingTags.AGGRESSIVE_NEUTRAL);
        input.vanillaHostile = entity instanceof Monster || entity instanceof Enemy;
        input.monsterCategory = entity.getType().getCategory() == MobCategory.MONSTER;
        input.harmedPlayer = entity.getPersistentData().getBoolean(HARMED_PLAYER);
        input.rangedCombat = entity instanceof RangedAttackMob;
        input.animalOrGolem = entity instanceof Animal || entity instanceof AbstractGolem;
        input.mob = entity instanceof Mob;
        input.explicitlyValid = entity.getType().is(LevelingTags.VALID);
        final CompoundTag snapshot = entity.getPersistentData().getCompound(SNAPSHOT);
        input.attackDamage = snapshot.contains("attack")
                ? snapshot.getDouble("attack") : safeAttribute(entity, Attributes.ATTACK_DAMAGE);
        if (entity instanceof final Mob mob) {
            final LivingEntity target = mob.getTarget();
            input.targetsPlayer = target instanceof Player;
        }
        return MobCombatClassifier.multiplier(input);
    }

    /**
     * Returns null when the lookup throws a runtime exception, and every later read then falls
     * back to 0.
     */
    private static Field findMobExperienceField() {
        try {
            // The mob's experience reward field is protected, so it is read reflectively, by its
            // Mojang name: NeoForge 1.21.1 runs with Mojang's names.
            final Field field = ObfuscationReflectionHelper.findField(Mob.class, "xpReward");
            field.setAccessible(true);
            return field;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * The ender dragon reports 500 and other mobs their reward field clamped at 0; a failed read
     * and non-mob entities report 0.
     */
    private static double mobExperience(final LivingEntity entity) {
        if (entity.getType() == EntityType.ENDER_DRAGON) {
            return 500.0D;
        }
        if (entity instanceof Mob && MOB_XP_REWARD != null) {
            try {
                return Math.max(0, MOB_XP_REWARD.getInt(entity));
            } catch (final IllegalAccessException | IllegalArgumentException exception) {
                return 0.0D;
            }
        }
        return 0.0D;
    }

    /**
     * An existing ledger is returned even when the map is full, but a new one is refused at the
     * limit. The budget is the snapshot health in tenths with a floor of 10, so 20 health gives
     * 200.
     */
    private static LifeLedger ledger(final LivingEntity entity) {
        final LifeLedger existing = LEDGERS.get(entity.getUUID());
        if (existing != null) {
            return existing;
        }
        if (LEDGERS.size() >= MAX_LEDGER_ENTITIES) {
            return null;
        }
        return LEDGERS.computeIfAbsent(entity.getUUID(), ignored -> {
            final CompoundTag snapshot = entity.getPersistentData().getCompound(SNAPSHOT);
            final long health = Math.max(10L, Math.round(
                    (snapshot.contains("health") ? snapshot.getDouble("health") : entity.getMaxHealth()) * 10.0D));
            return new LifeLedger(health);
        });
    }

    /**
     * Resolves using the damage source alone, without the victim that onLivingHurt and
     * onLivingDamage pass along.
     */
    public static ServerPlayer resolveAttackingPlayer(final DamageSource source) {
        return PlayerDamageAttribution.resolveAttackingPlayer(source);
    }

    /**
     * A damage source counts for mastery whenever resolveMastery finds any mastery for it.
     */
    static boolean isMasteryKillSource(final DamageSource source, final ServerPlayer player) {
        return resolveMastery(source, player) != null;
    }

    /**
     * Pruning runs only when the map is full, and success depends on the size left afterwards.
     */
    private static boolean reserveKnockbackContext(final long nowMillis) {
        if (KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS) {
            return true;
        }
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry -> nowMillis - entry.getValue().timeMillis > 1_000L);
        return KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS;
    }

    /**
     * The bonus is a fraction added to 1 to scale knockback strength; the time limits how long the
     * bonus stays usable.
     */
    private static final class KnockbackContext {
        final double bonus;
        final long timeMillis;

        KnockbackContext(final double bonus, final long timeMillis) {
            this.bonus = bonus;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Hand, dimension and game tick let capturedLaunchItem match a launch to the shot, and the
     * wall-clock time is used only for pruning.
     */
    private static final class LaunchContext {
        final ItemStack stack;
        final InteractionHand hand;
        final ResourceKey<Level> dimension;
        final long gameTime;
        final long timeMillis;

        LaunchContext(final ItemStack stack, final InteractionHand hand, final ResourceKey<Level> dimension,
                      final long gameTime, final long timeMillis) {
            this.stack = stack;
            this.hand = hand;
            this.dimension = dimension;
            this.gameTime = gameTime;
            this.timeMillis = timeMillis;
        }
    }

    @SubscribeEvent
    public static void onKnockback(final LivingKnockBackEvent event) {
        // The entry is removed even when too old, so each recorded bonus is consumed by at most
        // one knockback; a bonus of 0.5 turns strength 0.4 into 0.6.
        final KnockbackContext context = KNOCKBACK_CONTEXT.remove(event.getEntity().getUUID());
        if (context != null && System.currentTimeMillis() - context.timeMillis <= 250L) {
            // Only a bonus recorded for a hit within the last 250 ms scales this knockback.
            event.setStrength((float) Math.min(Float.MAX_VALUE,
                    event.getStrength() * (1.0D + context.bonus)));
        }
    }

    /**
     * Projectile hits use the range mastery captured at launch, or else the main hand if it is a
     * ranged candidate. Non-projectile hits with no other direct entity count as range when the
     * main hand is a ranged candidate and the damage is not explosion, fire or magic. Anything
     * else must be a direct physical attack and is classified from the main hand.
     */
    private static String resolveMastery(final DamageSource source, final ServerPlayer player) {
        final Entity directEntity = source.getDirectEntity();
        final boolean arrowOrTrident = DamageSourceCompat.projectile(source) || directEntity instanceof Projectile;
        if (arrowOrTrident) {
            if (directEntity instanceof Projectile) {
                final String capturedMastery = directEntity.getPersistentData()
                        .getString(PROJECTILE_MASTERY);
                if ("solslevelingsystem:range".equals(capturedMastery)) {
                    return capturedMastery;
                }
            }
            return WeaponClassifier.isDirectRangedDamageCandidate(player.getMainHandItem())
                    ? "solslevelingsystem:range" : null;
        }
        final ItemStack weapon = player.getMainHandItem();
        if ((directEntity == player || directEntity == null)
                && !DamageSourceCompat.explosion(source)
                && !DamageSourceCompat.fire(source)
                && !DamageSourceCompat.magic(source)
                && WeaponClassifier.isDirectRangedDamageCandidate(weapon)) {
            return "solslevelingsystem:range";
        }
        if (!PlayerDamageAttribution.isDirectPhysicalMasteryAttack(source, player)) {
            return null;
        }
        return WeaponClassifier.masteryFor(weapon, false);
    }

    /**
     * Sums the conditional percentage terms for weapon and range mastery; other masteries get 0. A
     * target with no positive max health is treated as at full health.
     */
    private static double conditionalPercent(final ServerPlayer player, final String mastery, final int level,
                                             final int cap, final LivingEntity target, final DamageSource source,
                                             final PlayerProgressData data, final boolean passivesEnabled) {
        double total = 0.0D;
        final BalanceParameters.Snapshot balance = BalanceParameters.get();
        final double flatMastery = balance.passive("master_damage_bonus");
        final double healthFraction = target.getMaxHealth() <= 0.0F
                ? 1.0D : target.getHealth() / target.getMaxHealth();
        if ("solslevelingsystem:weapon".equals(mastery)) {
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/heavy_grip", cap, passivesEnabled)) {
                total += balance.passive("weap_heavy_grip_damage");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/opening_strike", cap, passivesEnabled)
                    && healthFraction > balance.passive("opening_strike_health_threshold")) {
                total += balance.passive("weap_opening_strike_damage");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/executioners_edge", cap, passivesEnabled)
                    && healthFraction < balance.passive("finish_health_threshold")) {
                total += balance.passive("weap_executioners_edge_damage");
            }
            total += MasteryNodeHandler.momentumBonus(player, target, data, cap, passivesEnabled);
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/duelist", cap, passivesEnabled)
                    && MasteryNodeHandler.isDuelistConditionMet(player, target)) {
                total += balance.passive("weap_duelist_damage");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:weap/weapon_master", cap, passivesEnabled)) {
                total += flatMastery;
            }
        } else if ("solslevelingsystem:range".equals(mastery)) {
            final Entity directEntity = source.getDirectEntity();
            if (directEntity != null) {
                final CompoundTag launchData = directEntity.getPersistentData();
                // With all three launch coordinates stored, distance runs from the launch point;
                // otherwise it runs from the shooter's current position, and sprint state is read
                // from the matching source.
                final boolean exactLaunch = launchData.contains(PROJECTILE_X)
                        && launchData.contains(PROJECTILE_Y) && launchData.contains(PROJECTILE_Z);
                final double distance = exactLaunch
                        ? Math.sqrt(target.distanceToSqr(launchData.getDouble(PROJECTILE_X),
                        launchData.getDouble(PROJECTILE_Y), launchData.getDouble(PROJECTILE_Z)))
                        : Math.sqrt(target.distanceToSqr(player));
                // Only sprinting breaks steadiness, so walking or moving while aiming still counts
                // as stationary.
                final boolean stationary = exactLaunch
                        ? !launchData.getBoolean(PROJECTILE_SPRINT) : !player.isSprinting();
                if (PassiveCatalog.isActive(data, "solslevelingsystem:range/steady_aim", cap, passivesEnabled)
                        && stationary) {
                    total += balance.passive("range_steady_aim_damage");
                }
                if (PassiveCatalog.isActive(data, "solslevelingsystem:range/longshot_i", cap, passivesEnabled)
                        && distance >= balance.passive("longshot_i_distance")) {
                    total += balance.passive("range_longshot_i_damage");
                }
                if (PassiveCatalog.isActive(data, "solslevelingsystem:range/point_blank_control", cap,
                        passivesEnabled) && distance <= balance.passive("point_blank_distance")) {
                    total += balance.passive("range_point_blank_damage");
                    if (MasteryNodeHandler.canApplyPointBlankPush(player)) {
                        // Resistance is clamped to 0..1; at 0.6 the push scale is 0.4, giving 0.14
                        // horizontal and 0.056 vertical. The push is skipped when the scale is
                        // 0.05 or less, or when target and shooter stand at practically the same
                        // spot.
                        final double resistance = Math.max(0.0D, Math.min(
                                1.0D, safeAttribute(target, Attributes.KNOCKBACK_RESISTANCE)));
                        final double multiplier = 1.0D - resistance;
                        final Vec3 push = target.position().subtract(player.position());
                        if (multiplier > 0.05D && push.lengthSqr() > 0.001D) {
                            final Vec3 direction = push.normalize();
                            // The push away from the shooter shrinks with the target's knockback resistance.
                            target.push(direction.x * 0.35D * multiplier,
                                    0.14D * multiplier,
                                    direction.z * 0.35D * multiplier);
                        }
                    }
                }
                if (PassiveCatalog.isActive(data, "solslevelingsystem:range/longshot_ii", cap, passivesEnabled)
                        && distance >= balance.passive("longshot_ii_distance")) {
                    total += balance.passive("range_longshot_ii_damage");
                }
            }
            // The hunter's mark term, and the finish and marksman terms after it, apply to every
            // range hit, even one without a direct entity.
            total += MasteryNodeHandler.huntersMarkBonusAndApply(
                    player, target, data, cap, passivesEnabled);
            if (PassiveCatalog.isActive(data, "solslevelingsystem:range/hunters_finish", cap, passivesEnabled)
                    && healthFraction < balance.passive("finish_health_threshold")) {
                total += balance.passive("range_hunters_finish_damage");
            }
            if (PassiveCatalog.isActive(data, "solslevelingsystem:range/marksman", cap, passivesEnabled)) {
                total += flatMastery;
            }
        }
        return total;
    }

    /**
     * Tracks one entity life. The health budget in tenths bounds the credit summed over all
     * players, and contributions keep insertion order, which decides eviction. All access to
     * mutable state goes through synchronized methods.
     */
    private static final class LifeLedger {
        final long healthBudgetTenths;
        final Map<UUID, Contribution> contributions = new LinkedHashMap<>();
        long creditedTenths;
        long lastTouched = System.currentTimeMillis();
        UUID finalHitter;

        LifeLedger(final long healthBudgetTenths) {
            this.healthBudgetTenths = healthBudgetTenths;
        }

        /**
         * For example a 200-tenth budget with 190 credited lets a 43-tenth hit credit only 10. A
         * killing newcomer at the contributor cap evicts the earliest inserted contributor first.
         */
        synchronized long credit(final UUID playerId, final long damageTenths, final long now,
                                 final boolean kill) {
            lastTouched = now;
            if (!contributions.containsKey(playerId)
                    && contributions.size() >= MAX_CONTRIBUTORS) {
                if (!kill) {
                    return 0L;
                }
                final Iterator<UUID> iterator = contributions.keySet().iterator();
                if (iterator.hasNext()) {
                    contributions.remove(iterator.next());
                }
            }
            final long remaining = Math.max(0L, healthBudgetTenths - creditedTenths);
            final long credited = Math.min(Math.max(0L, damageTenths), remaining);
            if (credited > 0L) {
                creditedTenths += credited;
                contributions.computeIfAbsent(playerId, ignored -> new Contribution()).add(credited, now);
            }
            // The final hitter is recorded even with zero credit, and gets an empty contribution
            // when there is room, so the payout can still find it.
            if (kill) {
                finalHitter = playerId;
                if (!contributions.containsKey(playerId)
                        && contributions.size() < MAX_CONTRIBUTORS) {
                    contributions.put(playerId, new Contribution());
                }
            }
            return credited;
        }

        /**
         * The first pass sums each contributor's damage within the window and the second keeps
         * those whose share meets the minimum fraction. For example 150 and 10 tenths with a
         * minimum of 0.1 keep only the first, unless the second landed the kill. A final hitter
         * with no recent damage gets weight 1.
         */
        synchronized Map<UUID, Long> eligibleContributions(final long now, final long windowMillis,
                                                          final double minimumFraction) {
            final Map<UUID, Long> result = new LinkedHashMap<>();
            final Map<UUID, Long> recent = new LinkedHashMap<>();
            long total = 0L;
            for (final Map.Entry<UUID, Contribution> entry : contributions.entrySet()) {
                // since trims buckets older than the cutoff for good, so expired damage is gone
                // for any later call as well.
                final long damage = entry.getValue().since(now - windowMillis);
                recent.put(entry.getKey(), damage);
                total += damage;
            }
            for (final Map.Entry<UUID, Contribution> entry : contributions.entrySet()) {
                final long damage = recent.get(entry.getKey());
                final boolean finalHit = entry.getKey().equals(finalHitter);
                final boolean significant = total > 0L && (double) damage / total >= minimumFraction;
                if (damage > 0L && (significant || finalHit)) {
                    result.put(entry.getKey(), damage);
                } else if (finalHit) {
                    // The final hitter always keeps a minimal share.
                    result.put(entry.getKey(), 1L);
                }
            }
            return result;
        }

        /**
         * NaN means no multiplier is cached yet, either because the player has no contribution or
         * the mastery has none.
         */
        synchronized double masteryMultiplier(final UUID playerId, final String mastery) {
            final Contribution contribution = contributions.get(playerId);
            if (contribution == null) {
                return Double.NaN;
            }
            final Double value = contribution.masteryMultipliers.get(mastery);
            return value == null ? Double.NaN : value;
        }

        /**
         * Does nothing when the player has no contribution, so the next hit draws the repeat
         * weight again.
         */
        synchronized void setMasteryMultiplier(final UUID playerId, final String mastery, final double multiplier) {
            final Contribution contribution = contributions.get(playerId);
            if (contribution != null) {
                contribution.masteryMultipliers.put(mastery,
                        Double.isFinite(multiplier) ? Math.max(0.0D, Math.min(1.0D, multiplier)) : 0.0D);
            }
        }

        /**
         * Fractions carry over per mastery. For example 43 tenths at 0.5 give 21.5, paying 21 and
         * keeping 0.5, so a second such hit pays 22. The small epsilon keeps values like
         * 2.9999999999 from flooring to 2.
         */
        synchronized long scaleMasteryCredit(final UUID playerId, final String mastery,
                                             final long applied, final double multiplier) {
            final Contribution contribution = contributions.get(playerId);
            if (contribution == null || applied <= 0L || multiplier <= 0.0D || !Double.isFinite(multiplier)) {
                return 0L;
            }
            final double cost = applied * Math.min(1.0D, multiplier);
            double remainder = cost + contribution.masteryRemainders.getOrDefault(mastery, 0.0D);
            final long scaled = (long) Math.floor(remainder + 1.0E-9D);
            remainder = Math.max(0.0D, remainder - scaled);
            contribution.masteryRemainders.put(mastery, remainder);
            return Math.max(0L, scaled);
        }
    }

    /**
     * Holds one player's damage per wall-clock second, plus per-mastery multipliers and carried
     * fractions for the ledger.
     */
    private static final class Contribution {
        // Per-second damage buckets; at most 64 are kept.
        final Deque<DamageBucket> buckets = new ArrayDeque<>();
        final Map<String, Double> masteryMultipliers = new LinkedHashMap<>();
        final Map<String, Double> masteryRemainders = new LinkedHashMap<>();

        /**
         * Damage in the same second joins the last bucket; a new second starts a bucket, first
         * evicting the oldest while 64 are held.
         */
        void add(final long damageTenths, final long nowMillis) {
            final long second = nowMillis / 1_000L;
            final DamageBucket last = buckets.peekLast();
            if (last != null && last.second == second) {
                last.damageTenths += damageTenths;
            } else {
                while (buckets.size() >= 64) {
                    buckets.removeFirst();
                }
                buckets.addLast(new DamageBucket(second, damageTenths));
            }
        }

        /**
         * The cutoff is cut down to whole seconds, so a bucket in the cutoff's own second still
         * counts.
         */
        long since(final long cutoffMillis) {
            final long cutoffSecond = cutoffMillis / 1_000L;
            while (!buckets.isEmpty() && buckets.peekFirst().second < cutoffSecond) {
                buckets.removeFirst();
            }
            long sum = 0L;
            for (final DamageBucket bucket : buckets) {
                sum += bucket.damageTenths;
            }
            return sum;
        }
    }

    /**
     * One wall-clock second of a single player's credited damage, in tenths.
     */
    private static final class DamageBucket {
        final long second;
        long damageTenths;

        DamageBucket(final long second, final long damageTenths) {
            this.second = second;
            this.damageTenths = damageTenths;
        }
    }
}
