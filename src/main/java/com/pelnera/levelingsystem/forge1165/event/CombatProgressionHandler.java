/*
 * Turns combat events into leveling rewards. Spawn handlers and onEntityJoin stamp each non-player
 * living entity with a spawn-origin multiplier and a stat snapshot, and launch contexts plus
 * projectile tags link a ranged hit back to the item that fired it. onLivingHurt raises player
 * damage by mastery level and passives. onLivingDamage credits each player's damage, in tenths of
 * a health point, to a per-victim LifeLedger and pays mastery experience from that credit.
 * onLivingDrops removes the ledger once, splits the kill award among recent contributors and
 * passes it to party distribution. The three static concurrent maps are bounded by size caps and
 * trimmed by cleanup.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.progression.MobCombatClassifier;
import com.pelnera.levelingsystem.core.progression.MobEncounterDifficulty;
import com.pelnera.levelingsystem.core.progression.MobExperienceFormula;
import com.pelnera.levelingsystem.core.progression.ProportionalAllocator;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.integration.PartyIntegration;
import com.pelnera.levelingsystem.forge1165.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.IRangedAttackMob;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.SpawnReason;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.passive.GolemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.entity.projectile.TridentEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.LivingSpawnEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only event handler class; the private constructor blocks instances, and all state lives
 * in the static maps below.
 */
public final class CombatProgressionHandler {
    /**
     * Every key written to entity persistent data shares this prefix, so the handler's values sit
     * apart from other data stored on the same entity.
     */
    private static final String PREFIX = "solslevelingsystem.";
    private static final String SNAPSHOT = PREFIX + "spawn_snapshot";
    private static final String SPAWN_ORIGIN = PREFIX + "spawn_origin";
    private static final String REWARDED = PREFIX + "death_rewarded";
    private static final String HARMED_PLAYER = PREFIX + "harmed_player";
    private static final String PROJECTILE_MASTERY = PREFIX + "projectile_mastery";
    private static final String PROJECTILE_SPRINT = PREFIX + "projectile_sprint";
    private static final String PROJECTILE_X = PREFIX + "projectile_x";
    private static final String PROJECTILE_Y = PREFIX + "projectile_y";
    private static final String PROJECTILE_Z = PREFIX + "projectile_z";
    /**
     * Upper bound on live ledgers. ledger() refuses new victims at this size, and cleanup evicts
     * the least recently touched ledgers beyond it.
     */
    private static final int MAX_LEDGER_ENTITIES = 4096;
    /**
     * Per-ledger contributor limit enforced in LifeLedger.credit; only a final hit may push out
     * the oldest contributor once the limit is reached.
     */
    private static final int MAX_CONTRIBUTORS = 128;
    private static final int MAX_KNOCKBACK_CONTEXTS = 4096;
    private static final int MAX_LAUNCH_CONTEXTS = 1024;
    /**
     * Launch contexts older than two seconds of wall time are dropped by cleanup and by
     * rememberLaunchItem when it needs room.
     */
    private static final long MAX_LAUNCH_CONTEXT_AGE_MILLIS = 2_000L;
    /**
     * One damage ledger per victim, keyed by the victim's UUID. Damage events fill it, and the
     * drops event removes it before paying out.
     */
    private static final Map<UUID, LifeLedger> LEDGERS = new ConcurrentHashMap<>();
    /**
     * Pending knockback bonus per target UUID. It is written during the hurt event and consumed by
     * onKnockback, which fires later in the same attack.
     */
    private static final Map<UUID, KnockbackContext> KNOCKBACK_CONTEXT =
            new ConcurrentHashMap<>();
    /**
     * Last ranged item each player used, keyed by player UUID, so a projectile spawned a tick or
     * two later can find its launcher.
     */
    private static final Map<UUID, LaunchContext> LAUNCH_CONTEXTS =
            new ConcurrentHashMap<>();
    /**
     * Resolved once when the class loads. A failed lookup leaves null, and mobExperience then
     * reports 0 declared experience.
     */
    private static final Field MOB_XP_REWARD = findMobExperienceField();

    private CombatProgressionHandler() {}

    @SubscribeEvent
    public static void onCheckSpawn(LivingSpawnEvent.CheckSpawn event) {
        // Stores the origin multiplier ahead of the join event, so onEntityJoin can fold it into
        // the snapshot; a spawner spawn always takes the spawner multiplier.
        event.getEntityLiving().getPersistentData().func_74780_a(SPAWN_ORIGIN,
                event.isSpawner() ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get()
                        : originMultiplier(event.getSpawnReason()));
    }

    @SubscribeEvent
    public static void onSpecialSpawn(LivingSpawnEvent.SpecialSpawn event) {
        // A special spawn counts as a spawner spawn whenever a spawner object is attached;
        // otherwise the spawn reason decides.
        event.getEntityLiving().getPersistentData().func_74780_a(SPAWN_ORIGIN,
                event.getSpawner() != null
                        ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get()
                        : originMultiplier(event.getSpawnReason()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Runs at LOWEST priority, so cancellations made by other handlers are already visible and
        // a canceled use never records a launch item.
        if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayerEntity) {
            rememberLaunchItem((ServerPlayerEntity) event.getPlayer(),
                    event.getItemStack(), event.getHand());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // The bow is matched by identity against both held stacks; a bow found in neither hand
        // records nothing.
        Hand hand = player.func_184614_ca() == event.getBow() ? Hand.MAIN_HAND
                : player.func_184592_cb() == event.getBow() ? Hand.OFF_HAND : null;
        if (hand != null) {
            rememberLaunchItem(player, event.getBow(), hand);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinWorldEvent event) {
        // The same world flag guards the hurt, damage and drops handlers, so all ledger and
        // snapshot work happens on one side only.
        if (event.getWorld().field_72995_K) {
            return;
        }

        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity && !(entity instanceof PlayerEntity)) {
            LivingEntity living = (LivingEntity) entity;
            // Tag type 10 is an NBT compound. A snapshot is taken only when none exists, so an
            // entity that joins again keeps the stats recorded on its first join.
            if (!living.getPersistentData().func_150297_b(SNAPSHOT, 10)) {
                // Defaults to 1.0 when no spawn event stamped an origin, so entities created
                // without a spawn event keep the full multiplier.
                double origin = living.getPersistentData().func_74764_b(SPAWN_ORIGIN)
                        ? living.getPersistentData().func_74769_h(SPAWN_ORIGIN) : 1.0D;
                snapshot(living, origin);
            }
        }

        if (entity instanceof ProjectileEntity) {
            ProjectileEntity projectile = (ProjectileEntity) entity;
            Entity owner = projectile.func_234616_v_();
            if (owner instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) owner;
                // Resolves to a trident, the item in use, a recent launch context or an empty
                // stack, in that order; see capturedLaunchItem.
                ItemStack launching = capturedLaunchItem(projectile, player);
                String mastery = WeaponClassifier.masteryFor(launching, true);
                // Projectiles whose item has no mastery stay untagged, and resolveMastery then
                // falls back to the player's main hand.
                if (mastery != null) {
                    CompoundNBT data = projectile.getPersistentData();
                    data.func_74778_a(PROJECTILE_MASTERY, mastery);
                    // The sprint flag and the launch position are read later by conditionalPercent
                    // for the steady-aim and distance passives.
                    data.func_74757_a(PROJECTILE_SPRINT, player.func_70051_ag());
                    data.func_74780_a(PROJECTILE_X, player.func_226277_ct_());
                    data.func_74780_a(PROJECTILE_Y, player.func_226278_cu_());
                    data.func_74780_a(PROJECTILE_Z, player.func_226281_cx_());
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Zero or negative damage is ignored, which also keeps the percentage bonus from acting on
        // a no-op hit.
        if (event.getEntityLiving().field_70170_p.field_72995_K || event.isCanceled()
                || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayerEntity player = resolvePlayer(event.getSource());
        // The responsible entity must be a server player, and validPlayerAttack must accept the
        // hit, for example thorns damage is refused.
        if (player == null || !validPlayerAttack(event.getSource(), player)) {
            return;
        }

        String mastery = resolveMastery(event.getSource(), player);
        if (mastery == null) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (!optional.isPresent()) {
            return;
        }
        int cap = LevelingCommonConfig.masteryCap();
        int level = optional.get().masteryLevel(mastery, cap);
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        PlayerProgressData progress = optional.get();
        // Both tiers are checked because tier II wins wherever both are active, for knockback as
        // well as for the flat bonus.
        boolean fistsTwo = PassiveCatalog.isActive(
                progress, "solslevelingsystem:str/iron_fists_ii", cap, passives);
        boolean fistsOne = PassiveCatalog.isActive(
                progress, "solslevelingsystem:str/iron_fists_i", cap, passives);
        if ("solslevelingsystem:str".equals(mastery) && (fistsOne || fistsTwo)) {
            double knockback = fistsTwo
                    ? balance.passive("str_iron_fists_ii_knockback")
                    : balance.passive("str_iron_fists_i_knockback");
            long now = System.currentTimeMillis();
            UUID targetId = event.getEntityLiving().func_110124_au();
            // A target that already has an entry is overwritten without a capacity check; a new
            // target needs reserveKnockbackContext to find room first.
            if (KNOCKBACK_CONTEXT.containsKey(targetId)
                    || reserveKnockbackContext(now)) {
                KNOCKBACK_CONTEXT.put(targetId, new KnockbackContext(knockback, now));
            }
        }
        float original = event.getAmount();
        double percent = MasteryRules.baseBonus(mastery, level, cap);
        double added;
        if ("solslevelingsystem:str".equals(mastery)) {
            // Example with a flat of 2, a percent of 0.25 and 8 damage: added is 8 * 0.25 + 2 = 4,
            // unless str_damage_cap is lower.
            double flat = fistsTwo
                    ? balance.passive("str_iron_fists_ii_flat")
                    : fistsOne
                    ? balance.passive("str_iron_fists_i_flat") : 0.0D;
            // Titan hands replaces the iron-fists flat value outright instead of adding to it.
            if (PassiveCatalog.isActive(
                    progress, "solslevelingsystem:str/titan_hands", cap, passives)) {
                flat = balance.passive("str_titan_hands_flat");
            }
            added = Math.min(balance.passive("str_damage_cap"),
                    original * percent + flat);
        } else {
            // Conditional bonuses are added only while passives are enabled; with them off, only
            // the level-based percent applies.
            if (passives) {
                percent += conditionalPercent(mastery, level, cap,
                        event.getEntityLiving(), event.getSource(),
                        progress, passives);
            }
            // Three limits apply, and the smallest wins. With 10 damage, percent 0.3, a cap
            // fraction of 0.2 and an absolute cap of 5, added is min(2, 5, 3) = 2, so the hit
            // becomes 12.
            added = Math.min(
                    Math.min(original
                            * balance.passive("classified_damage_cap_fraction"),
                            balance.passive("classified_damage_cap_absolute")),
                    original * percent);
        }
        // Rejects NaN, infinite and non-positive bonuses, and clamps the sum so the float cast
        // cannot overflow.
        if (added > 0.0D && Double.isFinite(added)) {
            event.setAmount((float) Math.min(Float.MAX_VALUE, original + added));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target.field_70170_p.field_72995_K || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        // Hits on players never feed a ledger. They only flag combat and danger state, then
        // return.
        if (target instanceof ServerPlayerEntity) {
            Entity attacker = event.getSource().func_76346_g();
            if (attacker instanceof PlayerEntity || attacker instanceof MobEntity) {
                LevelingService.INSTANCE.markCombat((ServerPlayerEntity) target);
            }
            // Marks the non-player attacker as having harmed a player; categoryMultiplier and
            // hasHarmedPlayer read this flag later.
            if (attacker instanceof LivingEntity
                    && !(attacker instanceof PlayerEntity)) {
                attacker.getPersistentData().func_74757_a(HARMED_PLAYER, true);
            }
            // Danger needs an attacker that classifies at 0.5 or above, the same threshold
            // eligibleMasteryTarget uses.
            if (attacker instanceof LivingEntity
                    && categoryMultiplier((LivingEntity) attacker) >= 0.5D) {
                LevelingService.INSTANCE.markDanger((ServerPlayerEntity) target);
            }
            return;
        }
        if (!eligibleKillTarget(target)) {
            return;
        }

        ServerPlayerEntity player = resolvePlayer(event.getSource());
        if (player == null || !validPlayerAttack(event.getSource(), player)) {
            return;
        }
        // Null means the ledger map is full and this victim has no ledger yet, so the hit earns
        // nothing.
        LifeLedger ledger = ledger(target);
        if (ledger == null) {
            return;
        }
        // Damage beyond the remaining health is not credited. Example: 7.35 damage on a target
        // with 5 health gives min(7.35, 5) * 10 = 50 tenths.
        long offeredTenths = Math.max(0L, Math.round(Math.min(event.getAmount(),
                target.func_110143_aJ()) * 10.0D));
        // The final-hit flag is set when this hit's damage reaches the target's current health, so
        // the killer keeps a place in the ledger even with nothing accepted.
        long accepted = ledger.credit(player.func_110124_au(),
                offeredTenths, System.currentTimeMillis(),
                event.getAmount() >= target.func_110143_aJ());
        // Combat and danger are marked even when the ledger accepted nothing, for example after
        // the health budget has been used up.
        LevelingService.INSTANCE.markCombat(player);
        if (eligibleMasteryTarget(target)) {
            LevelingService.INSTANCE.markDanger(player);
        }
        if (accepted <= 0L) {
            return;
        }

        String mastery = resolveMastery(event.getSource(), player);
        if (mastery != null && eligibleMasteryTarget(target)) {
            Optional<PlayerProgressData> optional =
                    LevelingService.INSTANCE.data(player);
            if (!optional.isPresent()) {
                return;
            }
            PlayerProgressData progress = optional.get();
            // NaN means no multiplier is stored yet for this player and mastery in this victim's
            // life, so the token bucket is charged only on the first credited hit.
            double multiplier = ledger.masteryMultiplier(
                    player.func_110124_au(), mastery);
            if (!Double.isFinite(multiplier)) {
                ResourceLocation typeId = ForgeRegistries.ENTITIES
                        .getKey(target.func_200600_R());
                String type = typeId == null
                        ? "minecraft:unknown" : typeId.toString();
                int capacity = LevelingCommonConfig.killTokenCapacity();
                // The bucket id combines mastery and entity type, so mastery repetition is counted
                // apart from the kill-reward buckets in onLivingDrops.
                KillTokenBucket bucket = progress.tokenBucket(
                        masteryBucketId(mastery, type),
                        System.currentTimeMillis(), capacity);
                double repeat = bucket.consumeWeighted(
                        System.currentTimeMillis(), capacity,
                        LevelingCommonConfig.killTokenRefillMillis(),
                        LevelingCommonConfig.MASTERY_DEPLETED_CREDIT_FLOOR.get(),
                        LevelingCommonConfig.masteryRepeatTokenCost(
                                ledger.healthBudgetTenths / 10.0D, capacity));
                // Spawn origin and repetition multiply together. A zero-origin spawn gives 0, and
                // setMasteryMultiplier clamps the stored value to the range 0 to 1.
                multiplier = spawnOriginMultiplier(target) * repeat;
                ledger.setMasteryMultiplier(player.func_110124_au(),
                        mastery, multiplier);
                // The token bucket inside the player's progress data changed, so the data is
                // flagged for saving.
                LevelingService.INSTANCE.markDirty(player);
            }
            // Fractions left over by the multiplier carry into later hits instead of being lost;
            // see scaleMasteryCredit.
            long scaled = ledger.scaleMasteryCredit(player.func_110124_au(),
                    mastery, accepted, multiplier);
            long applied = LevelingService.INSTANCE
                    .awardMasteryExperienceTenthsApplied(
                            player, mastery, scaled,
                            "solslevelingsystem:mastery/"
                                    + mastery.substring(mastery.indexOf(':') + 1)
                                    + "/effective_damage");
            LimitBreakerHandler.recordMastery(
                    player, target, mastery, applied);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity target = event.getEntityLiving();
        if (target.field_70170_p.field_72995_K || target instanceof PlayerEntity
                || !target.func_233643_dh_()
                || target.getPersistentData().func_74767_n(REWARDED)) {
            return;
        }
        // The flag is set before any award and the ledger is removed, so a repeated drops event
        // for the same entity returns at the first check.
        target.getPersistentData().func_74757_a(REWARDED, true);
        LifeLedger ledger = LEDGERS.remove(target.func_110124_au());
        if (ledger == null || !eligibleKillTarget(target)) {
            // Every exit path still calls the limit-breaker bonus hook, with an empty map when
            // there is nothing to pay.
            LimitBreakerHandler.awardPlayerExperienceBonuses(
                    target, Collections.emptyMap());
            return;
        }

        long now = System.currentTimeMillis();
        // The configured window is in seconds; contributions older than now minus the window count
        // as zero.
        Map<UUID, Long> weights = ledger.eligibleContributions(now,
                LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 1000L,
                LevelingCommonConfig.MINIMUM_CONTRIBUTION.get());
        if (weights.isEmpty()) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(
                    target, Collections.emptyMap());
            return;
        }
        MobExperienceFormula.Result calculation = calculate(target);
        if (calculation.award <= 0) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(
                    target, Collections.emptyMap());
            return;
        }
        // The award is split in proportion to each contributor's weight in tenths, and the final
        // hitter may hold a token weight of 1.
        Map<UUID, Long> shares = ProportionalAllocator
                .allocate(calculation.award, weights);
        Map<ServerPlayerEntity, Long> adjusted = new LinkedHashMap<>();
        ResourceLocation typeId = ForgeRegistries.ENTITIES.getKey(target.func_200600_R());
        String type = typeId == null ? "minecraft:unknown" : typeId.toString();
        for (Map.Entry<UUID, Long> share : shares.entrySet()) {
            // Contributors are looked up by UUID. A player who is offline, or a world with no
            // server, is skipped and gets nothing.
            ServerPlayerEntity contributor = target.func_184102_h() == null ? null
                    : target.func_184102_h().func_184103_al()
                    .func_177451_a(share.getKey());
            if (contributor != null && share.getValue() > 0L) {
                Optional<PlayerProgressData> data = LevelingService.INSTANCE.data(contributor);
                if (!data.isPresent()) {
                    continue;
                }
                int tokenCapacity = LevelingCommonConfig.killTokenCapacity();
                // This bucket is keyed by entity type alone, so it counts repeat kills
                // independently of the per-mastery buckets.
                KillTokenBucket bucket = data.get().tokenBucket(type, now,
                        tokenCapacity);
                // Both the repetition floor and the token cost scale with the share size.
                double repetitionMultiplier = bucket.consumeWeighted(now,
                        tokenCapacity,
                        LevelingCommonConfig.killTokenRefillMillis(),
                        LevelingCommonConfig.killRepeatFloor(share.getValue()),
                        LevelingCommonConfig.repeatTokenCost(share.getValue(),
                                tokenCapacity));
                // Repeated kills of the same type scale the share; the result is rounded to the nearest whole point.
                long repetitionAdjusted = Math.max(0L,
                        Math.round(share.getValue() * repetitionMultiplier));
                // Shares that round down to zero are left out, so neither the party distribution
                // nor the bonus hook sees them.
                if (repetitionAdjusted > 0L) {
                    adjusted.put(contributor, repetitionAdjusted);
                }
            }
        }
        // Distribution receives the mob's dimension and position along with the adjusted shares.
        PartyIntegration.distribute(adjusted, type,
                target.field_70170_p.func_234923_W_(), target.func_213303_ch());
        LimitBreakerHandler.awardPlayerExperienceBonuses(target, adjusted);
    }

    /**
     * Periodic maintenance with a caller-supplied clock. Ledgers expire after twice the
     * contribution window, with a minimum of 60 s; knockback entries expire after 1 s and launch
     * entries after 2 s.
     */
    public static void cleanup(long nowMillis) {
        // Example: a 45 s window gives max(60000, 45 * 2000) = 90000 ms before an untouched ledger
        // is dropped.
        long maximumAge = Math.max(60_000L,
                LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 2_000L);
        Iterator<Map.Entry<UUID, LifeLedger>> iterator =
                LEDGERS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().getValue().lastTouched
                    > maximumAge) {
                iterator.remove();
            }
        }
        // After expiry, any ledgers still over the cap are evicted oldest first by lastTouched
        // until MAX_LEDGER_ENTITIES remain.
        if (LEDGERS.size() > MAX_LEDGER_ENTITIES) {
            List<Map.Entry<UUID, LifeLedger>> sorted = new ArrayList<>(LEDGERS.entrySet());
            sorted.sort((a, b) -> Long.compare(
                    a.getValue().lastTouched, b.getValue().lastTouched));
            for (int i = 0; i < sorted.size() - MAX_LEDGER_ENTITIES; i++) {
                // The two-argument remove deletes the entry only if it still maps to the same
                // ledger, so a ledger replaced concurrently survives.
                LEDGERS.remove(sorted.get(i).getKey(), sorted.get(i).getValue());
            }
        }
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry ->
                nowMillis - entry.getValue().timeMillis > 1_000L);
        LAUNCH_CONTEXTS.entrySet().removeIf(entry ->
                nowMillis - entry.getValue().timeMillis
                        > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
    }

    /**
     * Records the item a player is about to fire with, but only for items WeaponClassifier maps to
     * the range mastery.
     */
    private static void rememberLaunchItem(ServerPlayerEntity player,
                                           ItemStack stack, Hand hand) {
        if (stack == null || stack.func_190926_b() || hand == null
                || !"solslevelingsystem:range".equals(WeaponClassifier.masteryFor(stack, true))) {
            return;
        }
        long now = System.currentTimeMillis();
        // Room is checked only for players without an entry, since an existing entry is simply
        // replaced; a full map is first cleared of stale entries, and the record is skipped if
        // still full.
        if (!LAUNCH_CONTEXTS.containsKey(player.func_110124_au())
                && LAUNCH_CONTEXTS.size() >= MAX_LAUNCH_CONTEXTS) {
            LAUNCH_CONTEXTS.entrySet().removeIf(entry ->
                    now - entry.getValue().timeMillis
                            > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
            if (LAUNCH_CONTEXTS.size() >= MAX_LAUNCH_CONTEXTS) {
                return;
            }
        }
        ItemStack copy = stack.func_77946_l();
        // The stored stack keeps a count of 1; only its item is compared later in
        // capturedLaunchItem.
        copy.func_190920_e(1);
        LAUNCH_CONTEXTS.put(player.func_110124_au(), new LaunchContext(
                copy, hand, player.field_70170_p.func_234923_W_(),
                player.field_70170_p.func_82737_E(), now));
    }

    /**
     * Picks the item a newly spawned player projectile was fired from, so the projectile can carry
     * its mastery.
     */
    private static ItemStack capturedLaunchItem(
            ProjectileEntity projectile, ServerPlayerEntity player) {
        // Tridents are always classified from a plain trident stack.
        if (projectile instanceof TridentEntity) {
            return new ItemStack(Items.field_203184_eO);
        }
        // An item still in use, such as a bow being drawn, wins when it classifies as range.
        ItemStack active = player.func_184607_cu();
        if (!active.func_190926_b() && "solslevelingsystem:range".equals(
                WeaponClassifier.masteryFor(active, true))) {
            return active.func_77946_l();
        }
        LaunchContext context = LAUNCH_CONTEXTS.get(player.func_110124_au());
        // A launch context counts only within the same dimension, zero to two game ticks after it
        // was recorded, and while the recorded hand still holds the same item.
        if (context != null
                && context.dimension.equals(player.field_70170_p.func_234923_W_())
                && player.field_70170_p.func_82737_E() >= context.gameTime
                && player.field_70170_p.func_82737_E() - context.gameTime <= 2L
                && player.func_184586_b(context.hand).func_77973_b()
                == context.stack.func_77973_b()) {
            return context.stack.func_77946_l();
        }
        return ItemStack.field_190927_a;
    }

    /**
     * Builds the kill-award formula input. Snapshot values taken at join win over live attribute
     * values, so buffs gained after the join do not raise the award.
     */
    public static MobExperienceFormula.Result calculate(LivingEntity target) {
        CompoundNBT snapshot = target.getPersistentData().func_74775_l(SNAPSHOT);
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = snapshot.func_74764_b("health")
                ? snapshot.func_74769_h("health") : target.func_110138_aP();
        input.armor = snapshot.func_74764_b("armor")
                ? snapshot.func_74769_h("armor")
                : target.func_233637_b_(Attributes.field_233826_i_);
        input.toughness = snapshot.func_74764_b("toughness")
                ? snapshot.func_74769_h("toughness")
                : target.func_233637_b_(Attributes.field_233827_j_);
        input.attackDamage = snapshot.func_74764_b("attack")
                ? snapshot.func_74769_h("attack")
                : target.func_233637_b_(Attributes.field_233823_f_);
        input.movementSpeed = snapshot.func_74764_b("speed")
                ? snapshot.func_74769_h("speed")
                : target.func_233637_b_(Attributes.field_233821_d_);
        // The entity type compared against field_200802_p always declares 500 experience; every
        // other type uses the snapshot value or reads it live.
        input.declaredExperience = target.func_200600_R() == EntityType.field_200802_p ? 500.0D
                : snapshot.func_74764_b("declared_xp") ? snapshot.func_74769_h("declared_xp")
                        : mobExperience(target);
        input.bossMultiplier = target.func_200600_R().func_220341_a(LevelingTags.BOSSES)
                ? LevelingCommonConfig.MOB_BOSS_MULTIPLIER.get() : 1.0D;
        // The encounter multiplier reuses the health, armor, toughness, attack and declared
        // experience just chosen, so it follows the same snapshot-first rule.
        input.encounterMultiplier = MobEncounterDifficulty.multiplier(
                target.func_200600_R() == EntityType.field_200802_p,
                input.baseHealth, input.armor, input.toughness,
                input.attackDamage, input.declaredExperience);
        input.categoryMultiplier = categoryMultiplier(target);
        // An entity without a snapshot origin is treated as a full 1.0 here, unlike
        // eligibleMasteryTarget, which needs the stored origin above zero.
        input.originMultiplier = snapshot.func_74764_b("origin")
                ? snapshot.func_74769_h("origin") : 1.0D;
        input.awardCap = LevelingCommonConfig.KILL_XP_CAP.get();
        return MobExperienceFormula.calculate(
                input, LevelingCommonConfig.mobExperienceLimits());
    }

    /**
     * Records join-time combat stats under SNAPSHOT. Health is at least 1 and origin is clamped to
     * the range 0 to 1.
     */
    private static void snapshot(LivingEntity entity, double origin) {
        CompoundNBT values = new CompoundNBT();
        values.func_74780_a("health", Math.max(1.0D, entity.func_110138_aP()));
        values.func_74780_a("armor", safeAttribute(entity, Attributes.field_233826_i_));
        values.func_74780_a("toughness", safeAttribute(entity, Attributes.field_233827_j_));
        values.func_74780_a("attack", safeAttribute(entity, Attributes.field_233823_f_));
        values.func_74780_a("speed", safeAttribute(entity, Attributes.field_233821_d_));
        values.func_74780_a("declared_xp", mobExperience(entity));
        values.func_74780_a("origin", Math.max(0.0D, Math.min(1.0D, origin)));
        entity.getPersistentData().func_218657_a(SNAPSHOT, values);
    }

    /**
     * Attributes the entity lacks read as 0 instead of being queried.
     */
    private static double safeAttribute(LivingEntity entity, Attribute attribute) {
        return entity.func_110148_a(attribute) == null
                ? 0.0D : entity.func_233637_b_(attribute);
    }

    /**
     * Compares enum names as strings. Any reason not listed here, including the natural ones,
     * keeps the full 1.0.
     */
    private static double originMultiplier(SpawnReason reason) {
        if (reason == null) {
            return 1.0D;
        }
        String name = reason.name();
        if ("REINFORCEMENT".equals(name)) {
            return LevelingCommonConfig.MOB_REINFORCEMENT_MULTIPLIER.get();
        }
        if ("SPAWNER".equals(name)) {
            return LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get();
        }
        // These reasons give zero, and eligibleMasteryTarget then blocks mastery credit for such
        // mobs.
        if ("BREEDING".equals(name) || "MOB_SUMMONED".equals(name)
                || "COMMAND".equals(name) || "SPAWN_EGG".equals(name)
                || "BUCKET".equals(name) || "CONVERSION".equals(name)
                || "DISPENSER".equals(name)) {
            return 0.0D;
        }
        return 1.0D;
    }

    /**
     * Players, entities with the func_190530_aW flag, denied or training tags and owned entities
     * are refused; otherwise the valid tag or any positive category multiplier qualifies.
     */
    private static boolean eligibleKillTarget(LivingEntity entity) {
        if (entity instanceof PlayerEntity || entity.func_190530_aW()
                || entity.func_200600_R().func_220341_a(LevelingTags.DENIED)
                || entity.func_200600_R().func_220341_a(LevelingTags.TRAINING)) {
            return false;
        }
        if (OwnedEntityDetector.isOwned(entity)) {
            return false;
        }
        return entity.func_200600_R().func_220341_a(LevelingTags.VALID)
                || categoryMultiplier(entity) > 0.0D;
    }

    /** Shared kill-reward target policy. */
    public static boolean isEligibleKnowledgeTarget(LivingEntity entity) {
        // Null-safe public wrapper around the same rule that gates ledgers and kill payouts.
        return entity != null && eligibleKillTarget(entity);
    }

    /**
     * Luck target policy. With hostileOnly, a target needs the valid tag or a
     * category multiplier of at least 0.5; otherwise any mob qualifies.
     * Denied, training and owned entities never qualify.
     */
    public static boolean isEligibleLuckTarget(LivingEntity entity,
                                               boolean hostileOnly) {
        if (entity == null || entity instanceof PlayerEntity
                || entity.func_190530_aW()
                || entity.func_200600_R().func_220341_a(LevelingTags.DENIED)
                || entity.func_200600_R().func_220341_a(LevelingTags.TRAINING)
                || OwnedEntityDetector.isOwned(entity)) {
            return false;
        }
        if (hostileOnly) {
            return entity.func_200600_R().func_220341_a(LevelingTags.VALID)
                    || categoryMultiplier(entity) >= 0.5D;
        }
        // Without hostileOnly, any MobEntity qualifies, whatever its category multiplier.
        return entity instanceof MobEntity;
    }

    /**
     * Null gives 0. The snapshot origin takes precedence, then the raw spawn-origin key, then 1.0.
     */
    public static double spawnOriginMultiplier(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        CompoundNBT snapshot = entity.getPersistentData()
                .func_74775_l(SNAPSHOT);
        double value = snapshot.func_74764_b("origin")
                ? snapshot.func_74769_h("origin")
                : entity.getPersistentData().func_74764_b(SPAWN_ORIGIN)
                ? entity.getPersistentData().func_74769_h(SPAWN_ORIGIN) : 1.0D;
        // Non-finite values become 0, and finite ones are clamped to the range 0 to 1.
        return Double.isFinite(value)
                ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
    }

    public static boolean hasHarmedPlayer(LivingEntity entity) {
        return entity != null && entity.getPersistentData().func_74767_n(HARMED_PLAYER);
    }

    /**
     * Example: "solslevelingsystem:range" and "minecraft:zombie" give
     * "solslevelingsystem:mastery_repetition/range/minecraft/zombie".
     */
    private static String masteryBucketId(String mastery, String entityType) {
        String masteryPath = mastery == null ? "unknown"
                : mastery.substring(mastery.indexOf(':') + 1);
        return "solslevelingsystem:mastery_repetition/" + masteryPath + "/"
                + entityType.replace(':', '/');
    }

    /**
     * Mastery targets must also pass the kill-target rules, classify at 0.5 or above and have a
     * stored origin above zero.
     */
    private static boolean eligibleMasteryTarget(LivingEntity entity) {
        CompoundNBT snapshot = entity.getPersistentData().func_74775_l(SNAPSHOT);
        return eligibleKillTarget(entity)
                && categoryMultiplier(entity) >= 0.5D
                && snapshot.func_74769_h("origin") > 0.0D;
    }

    /**
     * Collects tags, class checks and the harmed-player flag into the classifier input; the
     * classifier decides the multiplier.
     */
    private static double categoryMultiplier(LivingEntity entity) {
        MobCombatClassifier.Input input = new MobCombatClassifier.Input();
        input.boss = entity.func_200600_R().func_220341_a(LevelingTags.BOSSES);
        input.aggressiveNeutral = entity.func_200600_R()
                .func_220341_a(LevelingTags.AGGRESSIVE_NEUTRAL);
        input.vanillaHostile = entity instanceof MonsterEntity
                || entity instanceof IMob;
        input.monsterCategory = entity.func_200600_R().func_220339_d()
                == EntityClassification.MONSTER;
        input.harmedPlayer = entity.getPersistentData()
                .func_74767_n(HARMED_PLAYER);
        input.rangedCombat = entity instanceof IRangedAttackMob;
        input.animalOrGolem = entity instanceof AnimalEntity
                || entity instanceof GolemEntity;
        input.mob = entity instanceof MobEntity;
        input.explicitlyValid = entity.func_200600_R()
                .func_220341_a(LevelingTags.VALID);
        CompoundNBT snapshot = entity.getPersistentData().func_74775_l(SNAPSHOT);
        // Attack damage prefers the join snapshot, as in calculate, so both paths rate the mob the
        // same way.
        input.attackDamage = snapshot.func_74764_b("attack")
                ? snapshot.func_74769_h("attack")
                : safeAttribute(entity, Attributes.field_233823_f_);
        // Only mobs have a current target; for other entities targetsPlayer keeps the input's
        // default.
        if (entity instanceof MobEntity) {
            LivingEntity target = ((MobEntity) entity).func_70638_az();
            input.targetsPlayer = target instanceof PlayerEntity;
        }
        return MobCombatClassifier.multiplier(input);
    }

    /**
     * Looks up the mob experience field once by reflection and returns null on any runtime
     * failure.
     */
    private static Field findMobExperienceField() {
        try {
            Field field = ObfuscationReflectionHelper.findField(
                    MobEntity.class, "field_70728_aV");
            field.setAccessible(true);
            return field;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Negative field values clamp to 0, and a failed reflective read also yields 0.
     */
    private static double mobExperience(LivingEntity entity) {
        if (entity.func_200600_R() == EntityType.field_200802_p) {
            return 500.0D;
        }
        if (!(entity instanceof MobEntity) || MOB_XP_REWARD == null) {
            return 0.0D;
        }
        try {
            return Math.max(0, MOB_XP_REWARD.getInt(entity));
        } catch (IllegalAccessException | IllegalArgumentException exception) {
            return 0.0D;
        }
    }

    /**
     * Returns the victim's ledger, creating it on first hit. The health budget is the snapshot
     * health in tenths and at least 10; for example 20 health gives 200.
     */
    private static LifeLedger ledger(LivingEntity target) {
        LifeLedger existing = LEDGERS.get(target.func_110124_au());
        if (existing != null) {
            return existing;
        }
        // At capacity no new ledger is created, and the caller drops the hit.
        if (LEDGERS.size() >= MAX_LEDGER_ENTITIES) {
            return null;
        }
        // computeIfAbsent keeps one ledger per victim even if two threads create it at once.
        return LEDGERS.computeIfAbsent(target.func_110124_au(),
                ignored -> {
                    CompoundNBT snapshot = target.getPersistentData()
                            .func_74775_l(SNAPSHOT);
                    long healthTenths = Math.max(10L, Math.round((snapshot.func_74764_b(
                            "health") ? snapshot.func_74769_h("health")
                                    : target.func_110138_aP()) * 10.0D));
                    return new LifeLedger(healthTenths);
                });
    }

    /**
     * Public form of the two checks used by the hurt and damage handlers: the attacker must be a
     * server player and the attack valid.
     */
    public static ServerPlayerEntity resolveAttackingPlayer(DamageSource source) {
        ServerPlayerEntity player = resolvePlayer(source);
        return player != null && validPlayerAttack(source, player) ? player : null;
    }

    private static ServerPlayerEntity resolvePlayer(DamageSource source) {
        Entity owner = source.func_76346_g();
        return owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
    }

    /**
     * Thorns never count. Direct hits and projectile-type sources pass, as do projectiles owned by
     * the player; otherwise the main-hand item must be a direct ranged damage candidate.
     */
    private static boolean validPlayerAttack(DamageSource source,
                                             ServerPlayerEntity player) {
        if ("thorns".equals(source.func_76355_l())) {
            return false;
        }
        Entity direct = source.func_76364_f();
        if (direct == player || source.func_76352_a()) {
            return true;
        }
        return direct instanceof ProjectileEntity
                && ((ProjectileEntity) direct).func_234616_v_() == player
                || WeaponClassifier.isDirectRangedDamageCandidate(
                        player.func_184614_ca());
    }

    /**
     * Allows a new knockback entry while below the cap; at the cap, entries older than 1 s are
     * purged and the size is checked again.
     */
    private static boolean reserveKnockbackContext(long nowMillis) {
        if (KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS) {
            return true;
        }
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry ->
                nowMillis - entry.getValue().timeMillis > 1_000L);
        return KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS;
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // The entry is removed whether or not it is used, so each bonus applies to at most one
        // knockback event.
        KnockbackContext context = KNOCKBACK_CONTEXT.remove(
                event.getEntityLiving().func_110124_au());
        // A bonus older than 250 ms is ignored, so it cannot attach to a later, unrelated
        // knockback.
        if (context == null
                || System.currentTimeMillis() - context.timeMillis > 250L) {
            return;
        }
        event.setStrength((float) Math.min(
                Float.MAX_VALUE, event.getStrength() + context.bonus));
    }

    /**
     * Projectile damage uses the range mastery tagged on the projectile at launch, or falls back
     * to the main hand being a ranged candidate; melee damage maps the main hand through
     * WeaponClassifier.
     */
    private static String resolveMastery(DamageSource source,
                                         ServerPlayerEntity player) {
        Entity direct = source.func_76364_f();
        if (source.func_76352_a() || direct instanceof ProjectileEntity) {
            if (direct instanceof ProjectileEntity) {
                String captured = direct.getPersistentData()
                        .func_74779_i(PROJECTILE_MASTERY);
                if ("solslevelingsystem:range".equals(captured)) {
                    return captured;
                }
            }
            return WeaponClassifier.isDirectRangedDamageCandidate(player.func_184614_ca())
                    ? "solslevelingsystem:range" : null;
        }
        ItemStack held = player.func_184614_ca();
        if (WeaponClassifier.isDirectRangedDamageCandidate(held)) {
            return "solslevelingsystem:range";
        }
        return WeaponClassifier.masteryFor(held, false);
    }

    /**
     * Sums extra damage percent from situational passives; each matching condition adds the
     * conditional bonus, and the master passives add master_damage_bonus.
     */
    private static double conditionalPercent(String mastery, int level, int cap,
                                             LivingEntity target,
                                             DamageSource source,
                                             PlayerProgressData progress,
                                             boolean passivesEnabled) {
        double result = 0.0D;
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        double conditional = balance.passive("conditional_damage_bonus");
        double masteryBonus = balance.passive("master_damage_bonus");
        // A target with zero maximum health counts as full health, which avoids dividing by zero.
        double healthFraction = target.func_110138_aP() <= 0.0F ? 1.0D
                : target.func_110143_aJ() / target.func_110138_aP();
        if ("solslevelingsystem:weapon".equals(mastery)) {
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/opening_strike",
                    cap, passivesEnabled)
                    && healthFraction > balance.passive(
                            "opening_strike_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/executioners_edge",
                    cap, passivesEnabled)
                    && healthFraction < balance.passive(
                            "finish_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/weapon_master",
                    cap, passivesEnabled)) {
                result += masteryBonus;
            }
        } else if ("solslevelingsystem:range".equals(mastery)) {
            Entity direct = source.func_76364_f();
            // Distance and sprint passives need the launch data written in onEntityJoin;
            // projectiles without it skip them.
            if (direct != null && direct.getPersistentData().func_74764_b(PROJECTILE_X)) {
                CompoundNBT launch = direct.getPersistentData();
                // Straight-line distance from the recorded launch point to the target's position
                // when hit.
                double distance = Math.sqrt(target.func_70092_e(
                        launch.func_74769_h(PROJECTILE_X),
                        launch.func_74769_h(PROJECTILE_Y),
                        launch.func_74769_h(PROJECTILE_Z)));
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/steady_aim", cap,
                        passivesEnabled) && !launch.func_74767_n(PROJECTILE_SPRINT)) {
                    result += conditional;
                }
                // The two longshot tiers are checked separately, so a shot past both thresholds
                // adds the conditional bonus twice.
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/longshot_i", cap,
                        passivesEnabled) && distance
                        >= balance.passive("longshot_i_distance")) {
                    result += conditional;
                }
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/point_blank_control",
                        cap, passivesEnabled) && distance
                        <= balance.passive("point_blank_distance")) {
                    result += conditional;
                }
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/longshot_ii",
                        cap, passivesEnabled) && distance
                        >= balance.passive("longshot_ii_distance")) {
                    result += conditional;
                }
            }
            // The finishing passive applies to any ranged hit, with or without launch data.
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/hunters_finish",
                    cap, passivesEnabled) && healthFraction < balance.passive(
                    "finish_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/marksman", cap,
                    passivesEnabled)) {
                result += masteryBonus;
            }
        }
        return result;
    }

    /**
     * Per-victim damage record. Its synchronized methods keep credit, payout and mastery scaling
     * consistent when several players hit the same mob.
     */
    private static final class LifeLedger {
        /**
         * Total creditable damage in tenths, fixed when the ledger is created; credit never
         * accepts more than this over the victim's life.
         */
        final long healthBudgetTenths;
        final Map<UUID, Contribution> contributions = new LinkedHashMap<>();
        long creditedTenths;
        long lastTouched = System.currentTimeMillis();
        /**
         * The last player to land a killing-blow flag; eligibleContributions always includes them.
         */
        UUID finalHitter;

        LifeLedger(long healthBudgetTenths) {
            this.healthBudgetTenths = healthBudgetTenths;
        }

        /**
         * Accepts at most the offered tenths and at most what remains of the budget, and returns
         * the accepted amount.
         */
        synchronized long credit(
                UUID player, long offered, long now, boolean finalHit) {
            lastTouched = now;
            if (!contributions.containsKey(player)
                    && contributions.size() >= MAX_CONTRIBUTORS) {
                if (!finalHit) {
                    return 0L;
                }
                // contributions is a LinkedHashMap, so the first key is the earliest contributor
                // added; only a final hit may evict it.
                Iterator<UUID> oldest = contributions.keySet().iterator();
                if (oldest.hasNext()) {
                    contributions.remove(oldest.next());
                }
            }
            // Example: budget 200, already credited 180, offered 50 gives 20 accepted, and later
            // hits get 0.
            long accepted = Math.min(Math.max(0L, offered),
                    Math.max(0L, healthBudgetTenths - creditedTenths));
            if (accepted > 0L) {
                creditedTenths += accepted;
                Contribution contribution = contributions
                        .computeIfAbsent(player, ignored -> new Contribution());
                contribution.add(accepted, now);
            }
            if (finalHit) {
                finalHitter = player;
                // A final hitter with nothing accepted still gets an empty contribution, so
                // eligibleContributions can give them a weight.
                if (!contributions.containsKey(player)
                        && contributions.size() < MAX_CONTRIBUTORS) {
                    contributions.put(player, new Contribution());
                }
            }
            return accepted;
        }

        /**
         * The first pass totals each contributor's damage inside the window; the second keeps
         * those holding at least minimumFraction of that total, plus the final hitter.
         */
        synchronized Map<UUID, Long> eligibleContributions(
                long now, long window, double minimumFraction) {
            Map<UUID, Long> result = new LinkedHashMap<>();
            Map<UUID, Long> recent = new LinkedHashMap<>();
            long activeTotal = 0L;
            for (Map.Entry<UUID, Contribution> entry : contributions.entrySet()) {
                // since() also discards buckets older than the cutoff, so this call changes the
                // stored history.
                long amount = entry.getValue().since(now - window);
                recent.put(entry.getKey(), amount);
                activeTotal += amount;
            }
            for (Map.Entry<UUID, Contribution> entry : contributions.entrySet()) {
                long amount = recent.get(entry.getKey());
                boolean finalHit = entry.getKey().equals(finalHitter);
                boolean enough = activeTotal > 0L
                        && (double) amount / activeTotal >= minimumFraction;
                // Example: A 80, B 15, C 5 with a fraction of 0.1 keeps A and B. C is kept with
                // its 5 only as final hitter, and a final hitter with 0 recent damage gets weight
                // 1.
                if (amount > 0L && (enough || finalHit)) {
                    result.put(entry.getKey(), amount);
                } else if (finalHit) {
                    result.put(entry.getKey(), 1L);
                }
            }
            return result;
        }

        /**
         * NaN marks "not yet computed" for a player without a contribution or without a stored
         * multiplier.
         */
        synchronized double masteryMultiplier(UUID player, String mastery) {
            Contribution contribution = contributions.get(player);
            if (contribution == null) {
                return Double.NaN;
            }
            Double value = contribution.masteryMultipliers.get(mastery);
            return value == null ? Double.NaN : value;
        }

        synchronized void setMasteryMultiplier(UUID player, String mastery,
                                               double multiplier) {
            Contribution contribution = contributions.get(player);
            if (contribution == null) {
                return;
            }
            // Stored values are clamped to the range 0 to 1, and NaN or infinite input stores 0.
            contribution.masteryMultipliers.put(mastery,
                    Double.isFinite(multiplier)
                            ? Math.max(0.0D, Math.min(1.0D, multiplier)) : 0.0D);
        }

        /**
         * Scales accepted tenths by the multiplier and keeps the fraction for the next hit.
         * Example: 25 tenths at 0.3 gives 7.5, so 7 is returned and 0.5 kept; the next 25 gives 8.
         */
        synchronized long scaleMasteryCredit(UUID player, String mastery,
                                             long acceptedTenths,
                                             double multiplier) {
            Contribution contribution = contributions.get(player);
            if (contribution == null || acceptedTenths <= 0L
                    || multiplier <= 0.0D || !Double.isFinite(multiplier)) {
                return 0L;
            }
            double exact = acceptedTenths * Math.min(1.0D, multiplier)
                    + contribution.masteryRemainders.getOrDefault(mastery, 0.0D);
            // The small epsilon stops values like 7.9999999 from flooring to 7.
            long whole = (long) Math.floor(exact + 1.0E-9D);
            contribution.masteryRemainders.put(mastery,
                    Math.max(0.0D, exact - whole));
            return Math.max(0L, whole);
        }
    }

    /**
     * One player's damage on one victim, stored in one-second buckets, with per-mastery
     * multipliers and rounding remainders.
     */
    private static final class Contribution {
        final Deque<DamageBucket> buckets = new ArrayDeque<>();
        final Map<String, Double> masteryMultipliers = new LinkedHashMap<>();
        final Map<String, Double> masteryRemainders = new LinkedHashMap<>();

        /**
         * Damage in the same wall-clock second merges into the last bucket; a new second starts a
         * new bucket.
         */
        void add(long damageTenths, long nowMillis) {
            long second = nowMillis / 1_000L;
            DamageBucket last = buckets.peekLast();
            if (last != null && last.second == second) {
                last.damageTenths += damageTenths;
            } else {
                // At most 64 buckets are kept, so the oldest seconds are dropped first when a
                // player keeps hitting over a long fight.
                while (buckets.size() >= 64) {
                    buckets.removeFirst();
                }
                buckets.addLast(new DamageBucket(second, damageTenths));
            }
        }

        /**
         * Buckets are compared by whole seconds, so a bucket in the cutoff's own second still
         * counts.
         */
        long since(long cutoffMillis) {
            long cutoffSecond = cutoffMillis / 1_000L;
            while (!buckets.isEmpty()
                    && buckets.peekFirst().second < cutoffSecond) {
                buckets.removeFirst();
            }
            long result = 0L;
            for (DamageBucket bucket : buckets) {
                result += bucket.damageTenths;
            }
            return result;
        }
    }

    private static final class DamageBucket {
        final long second;
        long damageTenths;

        DamageBucket(long second, long damageTenths) {
            this.second = second;
            this.damageTenths = damageTenths;
        }
    }

    private static final class KnockbackContext {
        final double bonus;
        final long timeMillis;

        KnockbackContext(double bonus, long timeMillis) {
            this.bonus = bonus;
            this.timeMillis = timeMillis;
        }
    }

    private static final class LaunchContext {
        final ItemStack stack;
        final Hand hand;
        final RegistryKey<World> dimension;
        final long gameTime;
        final long timeMillis;

        LaunchContext(ItemStack stack, Hand hand, RegistryKey<World> dimension,
                      long gameTime, long timeMillis) {
            this.stack = stack;
            this.hand = hand;
            this.dimension = dimension;
            this.gameTime = gameTime;
            this.timeMillis = timeMillis;
        }
    }
}
