/*
 * Turns combat events into experience for players. At spawn, a mob's origin multiplier is stored
 * on it, and when it joins the level, its stats are snapshotted, so rewards use spawn-time values
 * rather than buffed or damaged ones. Player hits are raised by mastery and passive bonuses in
 * onLivingHurt, and onLivingDamage then credits each player's share of the target's health, in
 * tenths, to a per-entity LifeLedger and awards mastery experience. When the mob drops loot, the
 * ledger is removed and the kill award is split among recent contributors, reduced for repeat
 * kills, and passed to party distribution. Bounded static maps carry short-lived launch and
 * knockback context between events, and cleanup must be called periodically to age them out.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.data.KillTokenBucket;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.core.progression.MobCombatClassifier;
import com.pelnera.levelingsystem.core.progression.MobEncounterDifficulty;
import com.pelnera.levelingsystem.core.progression.MobExperienceFormula;
import com.pelnera.levelingsystem.core.progression.ProportionalAllocator;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.integration.PartyIntegration;
import com.pelnera.levelingsystem.forge1201.mastery.WeaponClassifier;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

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

import net.minecraft.nbt.CompoundTag;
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
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only event handler; the three maps below are shared by all handlers and are bounded both
 * by their size caps and by cleanup.
 */
public final class CombatProgressionHandler {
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
     * Upper bound on live ledgers; when it is reached, ledger() refuses to open new ones, so
     * damage to those extra entities earns no credit.
     */
    private static final int MAX_LEDGER_ENTITIES = 4096;
    private static final int MAX_CONTRIBUTORS = 128;
    private static final int MAX_KNOCKBACK_CONTEXTS = 4096;
    private static final int MAX_LAUNCH_CONTEXTS = 1024;
    private static final long MAX_LAUNCH_CONTEXT_AGE_MILLIS = 2000L;
    /**
     * One ledger per damaged entity UUID, removed on drops or aged out by cleanup.
     */
    private static final Map<java.util.UUID, LifeLedger> LEDGERS = new ConcurrentHashMap<>();
    private static final Map<java.util.UUID, KnockbackContext> KNOCKBACK_CONTEXT = new ConcurrentHashMap<>();
    private static final Map<java.util.UUID, LaunchContext> LAUNCH_CONTEXTS = new ConcurrentHashMap<>();
    /**
     * Resolved once at class load; null when the lookup fails, which makes mobExperience return 0
     * for every non-special mob.
     */
    private static final Field MOB_XP_REWARD = findMobExperienceField();

    private CombatProgressionHandler() {}

    @SubscribeEvent
    public static void onCheckSpawn(MobSpawnEvent.PositionCheck event) {
        // Both spawn hooks write the same key, so the later event overwrites the earlier. Any
        // spawner forces the configured spawner multiplier whatever the spawn type.
        event.getEntity().getPersistentData().m_128347_(SPAWN_ORIGIN, event.getSpawner() != null
                ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get() : originMultiplier(event.getSpawnType()));
    }

    @SubscribeEvent
    public static void onSpecialSpawn(MobSpawnEvent.FinalizeSpawn event) {
        event.getEntity().getPersistentData().m_128347_(SPAWN_ORIGIN, event.getSpawner() != null
                ? LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get() : originMultiplier(event.getSpawnType()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            rememberLaunchItem(player, event.getItemStack(), event.getHand());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The hand is found by comparing stack references, not item types, so a bow that is held
        // in neither hand leaves the hand null and nothing is remembered.
        InteractionHand hand = player.m_21205_() == event.getBow() ? InteractionHand.MAIN_HAND
                : player.m_21206_() == event.getBow() ? InteractionHand.OFF_HAND : null;
        if (hand != null) {
            rememberLaunchItem(player, event.getBow(), hand);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof LivingEntity living && !(living instanceof Player)) {
            // A snapshot is only taken once, so an entity reloaded from save keeps its original
            // spawn-time stats and origin.
            if (!living.getPersistentData().m_128425_(SNAPSHOT, 10)) {
                // Mobs that never passed a spawn hook default to full origin credit, 1.0.
                double origin = living.getPersistentData().m_128441_(SPAWN_ORIGIN)
                        ? living.getPersistentData().m_128459_(SPAWN_ORIGIN) : 1.0D;
                snapshot(living, origin);
            }
        }
        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner instanceof ServerPlayer player) {
                ItemStack launching = capturedLaunchItem(projectile, player);
                // Projectiles are only tagged when the launching item maps to a mastery. The
                // sprint flag and launch position stored here are read later by conditionalPercent
                // for steady aim and distance passives.
                String mastery = WeaponClassifier.masteryFor(launching, true);
                if (mastery != null) {
                    CompoundTag data = projectile.getPersistentData();
                    data.m_128359_(PROJECTILE_MASTERY, mastery);
                    data.m_128379_(PROJECTILE_SPRINT, player.m_20142_());
                    data.m_128347_(PROJECTILE_X, player.m_20185_());
                    data.m_128347_(PROJECTILE_Y, player.m_20186_());
                    data.m_128347_(PROJECTILE_Z, player.m_20189_());
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // A non-positive amount is skipped, so zero-damage hits never arm knockback or bonuses.
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayer player = resolvePlayer(event.getSource());
        if (player == null || !validPlayerAttack(event.getSource(), player)) {
            return;
        }
        String mastery = resolveMastery(event.getSource(), player);
        if (mastery == null) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        int cap = LevelingCommonConfig.masteryCap();
        // Level for the resolved mastery, limited by the configured cap. It feeds the base bonus
        // below.
        int level = optional.get().masteryLevel(mastery, cap);
        boolean passives = LevelingCommonConfig.PASSIVES_ENABLED.get();
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        PlayerProgressData progress = optional.get();
        boolean fistsTwo = PassiveCatalog.isActive(progress,
                "solslevelingsystem:str/iron_fists_ii", cap, passives);
        boolean fistsOne = PassiveCatalog.isActive(progress,
                "solslevelingsystem:str/iron_fists_i", cap, passives);
        if ("solslevelingsystem:str".equals(mastery) && (fistsOne || fistsTwo)) {
            double knockback = fistsTwo ? balance.passive("str_iron_fists_ii_knockback")
                    : balance.passive("str_iron_fists_i_knockback");
            long now = System.currentTimeMillis();
            java.util.UUID targetId = event.getEntity().m_20148_();
            // An existing entry for this target is always overwritten; a new one needs free
            // capacity, which may be made by purging stale entries.
            if (KNOCKBACK_CONTEXT.containsKey(targetId) || reserveKnockbackContext(now)) {
                KNOCKBACK_CONTEXT.put(targetId, new KnockbackContext(knockback, now));
            }
        }
        float original = event.getAmount();
        double percent = MasteryRules.baseBonus(mastery, level, cap);
        double added;
        if ("solslevelingsystem:str".equals(mastery)) {
            double flat = fistsTwo ? balance.passive("str_iron_fists_ii_flat")
                    : fistsOne ? balance.passive("str_iron_fists_i_flat") : 0.0D;
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:str/titan_hands", cap, passives)) {
                // Titan hands replaces the iron fists flat value rather than adding to it.
                flat = balance.passive("str_titan_hands_flat");
            }
            // Strength bonus is percent of the hit plus a flat amount, capped absolutely. For
            // example, original 6, percent 0.2 and flat 1 give 2.2 before the str_damage_cap
            // limit.
            added = Math.min(balance.passive("str_damage_cap"),
                    original * percent + flat);
        } else {
            if (passives) {
                percent += conditionalPercent(mastery, level, cap,
                        event.getEntity(), event.getSource(), progress, passives);
            }
            // Other masteries take the smallest of three values: a fraction of the hit, an
            // absolute cap, and the percent bonus. For example, original 10, fraction 0.5,
            // absolute 4 and percent 0.3 give min(5, 4, 3) = 3.
            added = Math.min(Math.min(
                    original * balance.passive("classified_damage_cap_fraction"),
                    balance.passive("classified_damage_cap_absolute")), original * percent);
        }
        // Only a positive, finite bonus is applied, and the float result is clamped so that a huge
        // sum cannot become infinite.
        if (added > 0.0D && Double.isFinite(added)) {
            event.setAmount((float) Math.min(Float.MAX_VALUE, original + added));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_ || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        // Branch for damage taken by a player, despite the variable name. It only records combat
        // state and returns, so players never get ledgers or award credit.
        if (target instanceof ServerPlayer deadPlayer) {
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof Player || attacker instanceof Mob) {
                LevelingService.INSTANCE.markCombat(deadPlayer);
            }
            if (attacker instanceof LivingEntity offender && !(offender instanceof Player)) {
                // Marks a non-player attacker as having harmed a player; categoryMultiplier feeds
                // this into the classifier for that entity.
                attacker.getPersistentData().m_128379_(HARMED_PLAYER, true);
            }
            if (attacker instanceof LivingEntity offender
                    && categoryMultiplier(offender) >= 0.5D) {
                LevelingService.INSTANCE.markDanger(deadPlayer);
            }
            return;
        }
        if (!eligibleKillTarget(target)) {
            return;
        }
        ServerPlayer player = resolvePlayer(event.getSource());
        if (player == null || !validPlayerAttack(event.getSource(), player)) {
            return;
        }
        LifeLedger ledger = ledger(target);
        if (ledger == null) {
            return;
        }
        // Damage is clamped to m_21223_() before conversion to tenths, so overkill earns nothing.
        // For example, 8.0 damage against 3.5 gives 35 tenths, and the hit counts as final because
        // 8.0 >= 3.5.
        long offeredTenths = Math.max(0L, Math.round(Math.min(event.getAmount(), target.m_21223_()) * 10.0D));
        long accepted = ledger.credit(player.m_20148_(), offeredTenths, System.currentTimeMillis(),
                event.getAmount() >= target.m_21223_());
        // Combat and danger are marked even when the ledger accepted nothing, for example once the
        // health budget is used up.
        LevelingService.INSTANCE.markCombat(player);
        if (eligibleMasteryTarget(target)) {
            LevelingService.INSTANCE.markDanger(player);
        }
        // Mastery experience is only granted for damage the ledger actually accepted, so its
        // health budget also caps mastery gain per life.
        if (accepted <= 0L) {
            return;
        }
        String mastery = resolveMastery(event.getSource(), player);
        if (mastery == null || !eligibleMasteryTarget(target)) {
            return;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE.data(player);
        if (optional.isEmpty()) {
            return;
        }
        PlayerProgressData progress = optional.get();
        // NaN means no multiplier has been fixed yet for this player, mastery and life. It is
        // computed once below and then reused for every later hit.
        double multiplier = ledger.masteryMultiplier(player.m_20148_(), mastery);
        if (!Double.isFinite(multiplier)) {
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            String type = typeId == null ? "minecraft:unknown" : typeId.toString();
            int capacity = LevelingCommonConfig.killTokenCapacity();
            // The bucket key combines mastery and entity type, so repeated kills with one mastery
            // do not drain another mastery's bucket.
            KillTokenBucket bucket = progress.tokenBucket(
                    masteryBucketId(mastery, type), System.currentTimeMillis(), capacity);
            // One weighted token consumption per life per mastery. The token cost scales with the
            // ledger's health budget, converted back to whole health.
            double repeat = bucket.consumeWeighted(System.currentTimeMillis(), capacity,
                    LevelingCommonConfig.killTokenRefillMillis(),
                    LevelingCommonConfig.MASTERY_DEPLETED_CREDIT_FLOOR.get(),
                    LevelingCommonConfig.masteryRepeatTokenCost(ledger.healthBudgetTenths / 10.0D, capacity));
            // The spawn origin multiplier is folded in, so a target with origin 0 produces a zero
            // multiplier and no mastery credit.
            multiplier = spawnOriginMultiplier(target) * repeat;
            ledger.setMasteryMultiplier(player.m_20148_(), mastery, multiplier);
            LevelingService.INSTANCE.markDirty(player);
        }
        // Converts accepted tenths to whole mastery tenths, carrying the fractional remainder
        // between hits.
        long scaled = ledger.scaleMasteryCredit(player.m_20148_(), mastery, accepted, multiplier);
        long applied = LevelingService.INSTANCE.awardMasteryExperienceTenthsApplied(
                player, mastery, scaled,
                "solslevelingsystem:mastery/" + mastery.substring(mastery.indexOf(':') + 1)
                        + "/effective_damage");
        LimitBreakerHandler.recordMastery(player, target, mastery, applied);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_ || target instanceof Player
                || !target.m_21224_() || target.getPersistentData().m_128471_(REWARDED)) {
            return;
        }
        // Set before any award so that a second drops event for the same entity returns early.
        target.getPersistentData().m_128379_(REWARDED, true);
        // The ledger is removed whatever happens next, so its credit cannot be reused.
        LifeLedger ledger = LEDGERS.remove(target.m_20148_());
        if (ledger == null || !eligibleKillTarget(target)) {
            // Each early exit still calls the bonus hook with no recipients.
            LimitBreakerHandler.awardPlayerExperienceBonuses(target, Collections.emptyMap());
            return;
        }
        long now = System.currentTimeMillis();
        // Weights are tenths dealt within the configured window. The window seconds are converted
        // to milliseconds here.
        Map<java.util.UUID, Long> weights = ledger.eligibleContributions(now,
                LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 1000L,
                LevelingCommonConfig.MINIMUM_CONTRIBUTION.get());
        if (weights.isEmpty()) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(target, Collections.emptyMap());
            return;
        }
        MobExperienceFormula.Result calculation = calculate(target);
        if (calculation.award <= 0) {
            LimitBreakerHandler.awardPlayerExperienceBonuses(target, Collections.emptyMap());
            return;
        }
        // Splits the computed award across contributors in proportion to their weights.
        Map<java.util.UUID, Long> shares = ProportionalAllocator.allocate(calculation.award, weights);
        Map<ServerPlayer, Long> adjusted = new LinkedHashMap<>();
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        String type = typeId == null ? "minecraft:unknown" : typeId.toString();
        for (Map.Entry<java.util.UUID, Long> share : shares.entrySet()) {
            // Contributors are looked up by UUID among online players; offline players or zero
            // shares are skipped.
            ServerPlayer contributor = target.m_20194_() == null ? null
                    : target.m_20194_().m_6846_().m_11259_(share.getKey());
            if (contributor == null || share.getValue() <= 0L) {
                continue;
            }
            Optional<PlayerProgressData> data = LevelingService.INSTANCE.data(contributor);
            if (data.isEmpty()) {
                continue;
            }
            int tokenCapacity = LevelingCommonConfig.killTokenCapacity();
            // Repeated kills of the same entity type drain this player's token bucket.
            KillTokenBucket bucket = data.get().tokenBucket(type, now, tokenCapacity);
            // Each share is scaled by the bucket factor. Both the floor and the token cost depend
            // on the share size, and results that round to 0 are dropped.
            long repetitionAdjusted = Math.max(0L, Math.round(share.getValue() * bucket.consumeWeighted(
                    now, tokenCapacity, LevelingCommonConfig.killTokenRefillMillis(),
                    LevelingCommonConfig.killRepeatFloor(share.getValue()),
                    LevelingCommonConfig.repeatTokenCost(share.getValue(), tokenCapacity))));
            if (repetitionAdjusted > 0L) {
                adjusted.put(contributor, repetitionAdjusted);
            }
        }
        // Receives only players with a positive adjusted amount, in allocation order, together
        // with the kill's dimension and position.
        PartyIntegration.distribute(adjusted, type, target.m_9236_().m_46472_(), target.m_20182_());
        LimitBreakerHandler.awardPlayerExperienceBonuses(target, adjusted);
    }

    public static void cleanup(long nowMillis) {
        // Ledgers live at least 60 s, or twice the contribution window. For example, a 45 s window
        // gives a 90000 ms maximum age.
        long maximumAge = Math.max(60000L,
                LevelingCommonConfig.CONTRIBUTION_WINDOW_SECONDS.get() * 2000L);
        Iterator<Map.Entry<java.util.UUID, LifeLedger>> iterator = LEDGERS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (nowMillis - iterator.next().getValue().lastTouched > maximumAge) {
                iterator.remove();
            }
        }
        // If more than the cap remain after aging, the least recently touched ledgers are dropped
        // until the cap is met.
        if (LEDGERS.size() > MAX_LEDGER_ENTITIES) {
            List<Map.Entry<java.util.UUID, LifeLedger>> sorted = new ArrayList<>(LEDGERS.entrySet());
            sorted.sort((a, b) -> Long.compare(a.getValue().lastTouched, b.getValue().lastTouched));
            for (int i = 0; i < sorted.size() - MAX_LEDGER_ENTITIES; i++) {
                // Two-argument remove only deletes if the entry still maps to the same ledger.
                LEDGERS.remove(sorted.get(i).getKey(), sorted.get(i).getValue());
            }
        }
        // Knockback contexts are dropped after 1 s, launch contexts after the configured 2 s.
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry -> nowMillis - entry.getValue().timeMillis > 1000L);
        LAUNCH_CONTEXTS.entrySet().removeIf(entry -> nowMillis - entry.getValue().timeMillis > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
    }

    private static void rememberLaunchItem(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        // Only items classified as the range mastery are remembered; all other items are ignored.
        if (stack == null || stack.m_41619_() || hand == null
                || !"solslevelingsystem:range".equals(WeaponClassifier.masteryFor(stack, true))) {
            return;
        }
        long now = System.currentTimeMillis();
        // An existing entry for this player may always be replaced. A new player needs space, and
        // stale entries are only purged once the map is full.
        if (LAUNCH_CONTEXTS.containsKey(player.m_20148_())
                || LAUNCH_CONTEXTS.size() < MAX_LAUNCH_CONTEXTS) {
            // Stored as a one-item copy, so later changes to the held stack do not alter the
            // remembered item.
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(1);
            LAUNCH_CONTEXTS.put(player.m_20148_(), new LaunchContext(copy, hand, player.m_9236_().m_46472_(),
                    player.m_9236_().m_46467_(), now));
            return;
        }
        LAUNCH_CONTEXTS.entrySet().removeIf(entry -> now - entry.getValue().timeMillis > MAX_LAUNCH_CONTEXT_AGE_MILLIS);
        if (LAUNCH_CONTEXTS.size() < MAX_LAUNCH_CONTEXTS) {
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(1);
            LAUNCH_CONTEXTS.put(player.m_20148_(), new LaunchContext(copy, hand, player.m_9236_().m_46472_(),
                    player.m_9236_().m_46467_(), now));
        }
    }

    private static ItemStack capturedLaunchItem(Projectile projectile, ServerPlayer player) {
        // Tridents are always attributed to the trident item itself.
        if (projectile instanceof ThrownTrident) {
            return new ItemStack(Items.f_42713_);
        }
        // The item currently being used wins when it is a range weapon.
        ItemStack active = player.m_21211_();
        if (!active.m_41619_() && "solslevelingsystem:range".equals(WeaponClassifier.masteryFor(active, true))) {
            return active.m_41777_();
        }
        LaunchContext context = LAUNCH_CONTEXTS.get(player.m_20148_());
        // Otherwise the remembered item is used only if it is in the same dimension, no more than
        // 2 game ticks old, not from a later tick, and the same item type is still in that hand.
        if (context != null && context.dimension.equals(player.m_9236_().m_46472_())
                && player.m_9236_().m_46467_() >= context.gameTime
                && player.m_9236_().m_46467_() - context.gameTime <= 2L
                && player.m_21120_(context.hand).m_41720_() == context.stack.m_41720_()) {
            return context.stack.m_41777_();
        }
        // With no match, the empty stack is returned for classification.
        return ItemStack.f_41583_;
    }

    /**
     * Builds the formula input from the spawn snapshot, falling back to the entity's values for
     * any key that is missing.
     */
    public static MobExperienceFormula.Result calculate(LivingEntity target) {
        CompoundTag snapshot = target.getPersistentData().m_128469_(SNAPSHOT);
        MobExperienceFormula.Input input = new MobExperienceFormula.Input();
        input.baseHealth = snapshot.m_128441_("health") ? snapshot.m_128459_("health") : target.m_21233_();
        input.armor = snapshot.m_128441_("armor") ? snapshot.m_128459_("armor") : target.m_21133_(Attributes.f_22284_);
        input.toughness = snapshot.m_128441_("toughness") ? snapshot.m_128459_("toughness") : target.m_21133_(Attributes.f_22285_);
        input.attackDamage = snapshot.m_128441_("attack") ? snapshot.m_128459_("attack") : target.m_21133_(Attributes.f_22281_);
        input.movementSpeed = snapshot.m_128441_("speed") ? snapshot.m_128459_("speed") : target.m_21133_(Attributes.f_22279_);
        // This one entity type always declares 500 experience, overriding both the snapshot and
        // the field lookup.
        input.declaredExperience = target.m_6095_() == EntityType.f_20565_ ? 500.0D
                : snapshot.m_128441_("declared_xp") ? snapshot.m_128459_("declared_xp") : mobExperience(target);
        input.bossMultiplier = target.m_6095_().m_204039_(LevelingTags.BOSSES)
                ? LevelingCommonConfig.MOB_BOSS_MULTIPLIER.get() : 1.0D;
        // Encounter difficulty is derived from the same inputs, so it also uses spawn-time stats.
        input.encounterMultiplier = MobEncounterDifficulty.multiplier(
                target.m_6095_() == EntityType.f_20565_, input.baseHealth, input.armor,
                input.toughness, input.attackDamage, input.declaredExperience);
        input.categoryMultiplier = categoryMultiplier(target);
        input.originMultiplier = snapshot.m_128441_("origin") ? snapshot.m_128459_("origin") : 1.0D;
        input.awardCap = LevelingCommonConfig.KILL_XP_CAP.get();
        return MobExperienceFormula.calculate(input, LevelingCommonConfig.mobExperienceLimits());
    }

    private static void snapshot(LivingEntity entity, double origin) {
        CompoundTag values = new CompoundTag();
        // Health is stored as at least 1, which keeps later health budgets and ratios positive.
        values.m_128347_("health", Math.max(1.0D, entity.m_21233_()));
        values.m_128347_("armor", safeAttribute(entity, Attributes.f_22284_));
        values.m_128347_("toughness", safeAttribute(entity, Attributes.f_22285_));
        values.m_128347_("attack", safeAttribute(entity, Attributes.f_22281_));
        values.m_128347_("speed", safeAttribute(entity, Attributes.f_22279_));
        values.m_128347_("declared_xp", mobExperience(entity));
        // Origin is clamped into [0, 1] so that misconfigured multipliers cannot exceed full
        // credit.
        values.m_128347_("origin", Math.max(0.0D, Math.min(1.0D, origin)));
        entity.getPersistentData().m_128365_(SNAPSHOT, values);
    }

    private static double safeAttribute(LivingEntity entity, Attribute attribute) {
        // Returns 0 when the entity lacks the attribute instead of querying it.
        return entity.m_21051_(attribute) == null ? 0.0D : entity.m_21133_(attribute);
    }

    private static double originMultiplier(MobSpawnType reason) {
        if (reason == null) {
            return 1.0D;
        }
        // Compared by enum name. Reinforcement and spawner use config values, the listed
        // artificial spawn types give 0, and every other type gives 1.
        String name = reason.name();
        if ("REINFORCEMENT".equals(name)) {
            return LevelingCommonConfig.MOB_REINFORCEMENT_MULTIPLIER.get();
        }
        if ("SPAWNER".equals(name)) {
            return LevelingCommonConfig.MOB_SPAWNER_MULTIPLIER.get();
        }
        return "BREEDING".equals(name) || "MOB_SUMMONED".equals(name) || "COMMAND".equals(name)
                || "SPAWN_EGG".equals(name) || "BUCKET".equals(name)
                || "CONVERSION".equals(name) || "DISPENSER".equals(name) ? 0.0D : 1.0D;
    }

    private static boolean eligibleKillTarget(LivingEntity entity) {
        // Players, entities with the m_20147_ flag, denied or training tags, and owned entities
        // are never rewarded.
        if (entity instanceof Player || entity.m_20147_() || entity.m_6095_().m_204039_(LevelingTags.DENIED)
                || entity.m_6095_().m_204039_(LevelingTags.TRAINING)) {
            return false;
        }
        if (OwnedEntityDetector.isOwned(entity)) {
            return false;
        }
        // Otherwise, either the valid tag or any positive combat classification qualifies.
        return entity.m_6095_().m_204039_(LevelingTags.VALID) || categoryMultiplier(entity) > 0.0D;
    }

    /** Mob-knowledge eligibility uses the same rules as kill rewards. */
    public static boolean isEligibleKnowledgeTarget(LivingEntity entity) {
        return entity != null && eligibleKillTarget(entity);
    }

    /** With hostileOnly, only valid-tagged or combat-classified mobs count; otherwise any unowned mob. */
    public static boolean isEligibleLuckTarget(LivingEntity entity, boolean hostileOnly) {
        // Uses the same exclusions as kill eligibility, but only hostile mode applies the 0.5
        // classification threshold.
        if (entity == null || entity instanceof Player || entity.m_20147_()
                || entity.m_6095_().m_204039_(LevelingTags.DENIED) || entity.m_6095_().m_204039_(LevelingTags.TRAINING)
                || OwnedEntityDetector.isOwned(entity)) {
            return false;
        }
        return hostileOnly
                ? (entity.m_6095_().m_204039_(LevelingTags.VALID) || categoryMultiplier(entity) >= 0.5D)
                : entity instanceof Mob;
    }

    public static double spawnOriginMultiplier(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        CompoundTag snapshot = entity.getPersistentData().m_128469_(SNAPSHOT);
        // Prefers the clamped snapshot origin, then the raw spawn-hook value, then 1.0. Non-finite
        // values become 0.
        double value = snapshot.m_128441_("origin") ? snapshot.m_128459_("origin")
                : entity.getPersistentData().m_128441_(SPAWN_ORIGIN)
                ? entity.getPersistentData().m_128459_(SPAWN_ORIGIN) : 1.0D;
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
    }

    public static boolean hasHarmedPlayer(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(HARMED_PLAYER);
    }

    private static String masteryBucketId(String mastery, String entityType) {
        // For example, mastery solslevelingsystem:range and type minecraft:zombie give
        // solslevelingsystem:mastery_repetition/range/minecraft/zombie.
        String masteryPath = mastery == null ? "unknown" : mastery.substring(mastery.indexOf(':') + 1);
        return "solslevelingsystem:mastery_repetition/"
                + masteryPath + "/" + entityType.replace(':', '/');
    }

    private static boolean eligibleMasteryTarget(LivingEntity entity) {
        CompoundTag snapshot = entity.getPersistentData().m_128469_(SNAPSHOT);
        // Stricter than kill eligibility: the target also needs a combat classification of at
        // least 0.5 and a snapshot origin above 0.
        return eligibleKillTarget(entity) && categoryMultiplier(entity) >= 0.5D
                && snapshot.m_128459_("origin") > 0.0D;
    }

    private static double categoryMultiplier(LivingEntity entity) {
        MobCombatClassifier.Input input = new MobCombatClassifier.Input();
        input.boss = entity.m_6095_().m_204039_(LevelingTags.BOSSES);
        input.aggressiveNeutral = entity.m_6095_().m_204039_(LevelingTags.AGGRESSIVE_NEUTRAL);
        input.vanillaHostile = entity instanceof Monster || entity instanceof Enemy;
        input.monsterCategory = entity.m_6095_().m_20674_() == MobCategory.MONSTER;
        input.harmedPlayer = entity.getPersistentData().m_128471_(HARMED_PLAYER);
        input.rangedCombat = entity instanceof RangedAttackMob;
        input.animalOrGolem = entity instanceof Animal || entity instanceof AbstractGolem;
        input.mob = entity instanceof Mob;
        input.explicitlyValid = entity.m_6095_().m_204039_(LevelingTags.VALID);
        CompoundTag snapshot = entity.getPersistentData().m_128469_(SNAPSHOT);
        // Attack damage comes from the snapshot when present, so buffs applied after spawn do not
        // change the classification.
        input.attackDamage = snapshot.m_128441_("attack") ? snapshot.m_128459_("attack")
                : safeAttribute(entity, Attributes.f_22281_);
        // Only Mob instances report whether their current target is a player; other living
        // entities leave that input unset.
        if (entity instanceof Mob mob) {
            LivingEntity target = mob.m_5448_();
            input.targetsPlayer = target instanceof Player;
        }
        return MobCombatClassifier.multiplier(input);
    }

    private static Field findMobExperienceField() {
        try {
            // Reflective lookup of a Mob field; any runtime failure is swallowed and reported as
            // null.
            Field field = ObfuscationReflectionHelper.findField(Mob.class, "field_70728_aV");
            field.setAccessible(true);
            return field;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static double mobExperience(LivingEntity entity) {
        if (entity.m_6095_() == EntityType.f_20565_) {
            return 500.0D;
        }
        if (!(entity instanceof Mob) || MOB_XP_REWARD == null) {
            return 0.0D;
        }
        try {
            // Negative stored values are clamped to 0, and reflection failures also yield 0.
            return Math.max(0, MOB_XP_REWARD.getInt(entity));
        } catch (IllegalAccessException | IllegalArgumentException exception) {
            return 0.0D;
        }
    }

    private static LifeLedger ledger(LivingEntity target) {
        LifeLedger existing = LEDGERS.get(target.m_20148_());
        if (existing != null) {
            return existing;
        }
        // Existing ledgers are always returned, but no new ledger is opened once the cap is
        // reached.
        if (LEDGERS.size() >= MAX_LEDGER_ENTITIES) {
            return null;
        }
        return LEDGERS.computeIfAbsent(target.m_20148_(), ignored -> {
            CompoundTag snapshot = target.getPersistentData().m_128469_(SNAPSHOT);
            // The budget is the snapshot health in tenths, at least 10. For example, 20 health
            // gives 200 tenths.
            long healthTenths = Math.max(10L,
                    Math.round((snapshot.m_128441_("health") ? snapshot.m_128459_("health") : target.m_21233_()) * 10.0D));
            return new LifeLedger(healthTenths);
        });
    }

    /**
     * Public form of the two checks used by the damage handlers: the attacker must be a server
     * player and the attack must pass validPlayerAttack.
     */
    public static ServerPlayer resolveAttackingPlayer(DamageSource source) {
        ServerPlayer player = resolvePlayer(source);
        return player != null && validPlayerAttack(source, player) ? player : null;
    }

    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity owner = source.m_7639_();
        return owner instanceof ServerPlayer player ? player : null;
    }

    private static boolean validPlayerAttack(DamageSource source, ServerPlayer player) {
        // Thorns damage is never credited as a player attack.
        if ("thorns".equals(source.m_19385_())) {
            return false;
        }
        Entity direct = source.m_7640_();
        if (direct == player) {
            return true;
        }
        // Direct hits, projectile sources and projectiles owned by the player are accepted.
        if (DamageSourceCompat.projectile(source)) {
            return true;
        }
        if (direct instanceof Projectile projectile && projectile.m_19749_() == player) {
            return true;
        }
        // Otherwise accept only when the main-hand item is a direct ranged damage candidate.
        return WeaponClassifier.isDirectRangedDamageCandidate(player.m_21205_());
    }

    private static boolean reserveKnockbackContext(long nowMillis) {
        // Returns true while there is room; otherwise it purges contexts older than 1 s and
        // reports whether that freed space.
        if (KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS) {
            return true;
        }
        KNOCKBACK_CONTEXT.entrySet().removeIf(entry -> nowMillis - entry.getValue().timeMillis > 1000L);
        return KNOCKBACK_CONTEXT.size() < MAX_KNOCKBACK_CONTEXTS;
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Removing the context makes the bonus one-shot per hurt event.
        KnockbackContext context = KNOCKBACK_CONTEXT.remove(event.getEntity().m_20148_());
        // The bonus only applies within 250 ms of the hurt event that armed it.
        if (context == null || System.currentTimeMillis() - context.timeMillis > 250L) {
            return;
        }
        event.setStrength((float) Math.min(Float.MAX_VALUE, event.getStrength() + context.bonus));
    }

    private static String resolveMastery(DamageSource source, ServerPlayer player) {
        Entity direct = source.m_7640_();
        // For projectile damage, a range tag captured at launch wins. Otherwise, range is only
        // assumed when the main hand holds a direct ranged candidate, and null means no mastery.
        if (DamageSourceCompat.projectile(source) || direct instanceof Projectile) {
            if (direct instanceof Projectile) {
                String captured = direct.getPersistentData().m_128461_(PROJECTILE_MASTERY);
                if ("solslevelingsystem:range".equals(captured)) {
                    return captured;
                }
            }
            return WeaponClassifier.isDirectRangedDamageCandidate(player.m_21205_())
                    ? "solslevelingsystem:range" : null;
        }
        ItemStack held = player.m_21205_();
        // In melee, a ranged-candidate main-hand item still counts as range; all other items use
        // the non-projectile classification.
        if (WeaponClassifier.isDirectRangedDamageCandidate(held)) {
            return "solslevelingsystem:range";
        }
        return WeaponClassifier.masteryFor(held, false);
    }

    private static double conditionalPercent(String mastery, int level, int cap,
                                             LivingEntity target, DamageSource source,
                                             PlayerProgressData progress,
                                             boolean passivesEnabled) {
        double result = 0.0D;
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        double conditional = balance.passive("conditional_damage_bonus");
        double masteryBonus = balance.passive("master_damage_bonus");
        // A non-positive maximum treats the target as full health, avoiding division by zero.
        double healthFraction = target.m_21233_() <= 0.0F ? 1.0D
                : target.m_21223_() / target.m_21233_();
        // Bonuses add up. With conditional 0.1 and master 0.15, opening strike plus weapon master
        // gives 0.25.
        if ("solslevelingsystem:weapon".equals(mastery)) {
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/opening_strike", cap, passivesEnabled)
                    && healthFraction > balance.passive("opening_strike_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/executioners_edge", cap, passivesEnabled)
                    && healthFraction < balance.passive("finish_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:weap/weapon_master", cap, passivesEnabled)) {
                result += masteryBonus;
            }
        } else if ("solslevelingsystem:range".equals(mastery)) {
            Entity direct = source.m_7640_();
            // Launch-based checks only run for direct entities that carry the recorded launch
            // position.
            if (direct != null && direct.getPersistentData().m_128441_(PROJECTILE_X)) {
                CompoundTag launch = direct.getPersistentData();
                // Distance from the recorded launch position to the target.
                double distance = Math.sqrt(target.m_20275_(
                        launch.m_128459_(PROJECTILE_X),
                        launch.m_128459_(PROJECTILE_Y),
                        launch.m_128459_(PROJECTILE_Z)));
                // Steady aim needs the player not to have been sprinting at launch.
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/steady_aim", cap, passivesEnabled)
                        && !launch.m_128471_(PROJECTILE_SPRINT)) {
                    result += conditional;
                }
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/longshot_i", cap, passivesEnabled)
                        && distance >= balance.passive("longshot_i_distance")) {
                    result += conditional;
                }
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/point_blank_control", cap, passivesEnabled)
                        && distance <= balance.passive("point_blank_distance")) {
                    result += conditional;
                }
                if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/longshot_ii", cap, passivesEnabled)
                        && distance >= balance.passive("longshot_ii_distance")) {
                    result += conditional;
                }
            }
            // These two apply to range damage even without launch data.
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/hunters_finish", cap, passivesEnabled)
                    && healthFraction < balance.passive("finish_health_threshold")) {
                result += conditional;
            }
            if (PassiveCatalog.isActive(progress, "solslevelingsystem:range/marksman", cap, passivesEnabled)) {
                result += masteryBonus;
            }
        }
        return result;
    }

    /**
     * Per-entity damage ledger. Methods are synchronized because a ledger is shared through a
     * concurrent map.
     */
    private static final class LifeLedger {
        /**
         * Total tenths that can ever be credited for this life.
         */
        final long healthBudgetTenths;
        final Map<java.util.UUID, Contribution> contributions = new LinkedHashMap<>();
        long creditedTenths;
        /**
         * Refreshed on each credit and read by cleanup to age out idle ledgers.
         */
        long lastTouched = System.currentTimeMillis();
        /**
         * Last player whose hit was flagged final; they keep some weight in eligibleContributions.
         */
        java.util.UUID finalHitter;

        LifeLedger(long healthBudgetTenths) {
            this.healthBudgetTenths = healthBudgetTenths;
        }

        synchronized long credit(java.util.UUID player, long offered, long now, boolean finalHit) {
            lastTouched = now;
            // With 128 contributors, a new player's ordinary hit is refused. A final hit evicts
            // the earliest-inserted contributor instead.
            if (!contributions.containsKey(player) && contributions.size() >= MAX_CONTRIBUTORS) {
                if (!finalHit) {
                    return 0L;
                }
                Iterator<java.util.UUID> oldest = contributions.keySet().iterator();
                if (oldest.hasNext()) {
                    contributions.remove(oldest.next());
                }
            }
            // Credit is limited by what is left of the budget. For example, budget 200, credited
            // 150 and offered 80 accept 50.
            long accepted = Math.min(Math.max(0L, offered),
                    Math.max(0L, healthBudgetTenths - creditedTenths));
            if (accepted > 0L) {
                creditedTenths += accepted;
                contributions.computeIfAbsent(player, ignored -> new Contribution()).add(accepted, now);
            }
            if (finalHit) {
                finalHitter = player;
                // The final hitter is tracked even when no damage was credited.
                if (!contributions.containsKey(player) && contributions.size() < MAX_CONTRIBUTORS) {
                    contributions.put(player, new Contribution());
                }
            }
            return accepted;
        }

        synchronized Map<java.util.UUID, Long> eligibleContributions(long now, long window, double minimumFraction) {
            Map<java.util.UUID, Long> result = new LinkedHashMap<>();
            Map<java.util.UUID, Long> recent = new LinkedHashMap<>();
            long activeTotal = 0L;
            for (Map.Entry<java.util.UUID, Contribution> entry : contributions.entrySet()) {
                // First pass: recent damage per player and the total over the window; since() also
                // discards old buckets.
                long amount = entry.getValue().since(now - window);
                recent.put(entry.getKey(), amount);
                activeTotal += amount;
            }
            for (Map.Entry<java.util.UUID, Contribution> entry : contributions.entrySet()) {
                long amount = recent.get(entry.getKey());
                boolean finalHit = entry.getKey().equals(finalHitter);
                // Share test against the minimum fraction. For example, recent 150, 30 and 20 of
                // 200 with a minimum of 0.15 keep the first two; the 20 only stays if that player
                // hit last.
                boolean enough = activeTotal > 0L && (double) amount / activeTotal >= minimumFraction;
                if (amount > 0L && (enough || finalHit)) {
                    result.put(entry.getKey(), amount);
                } else if (finalHit) {
                    // A final hitter without recent damage still receives a minimal weight.
                    result.put(entry.getKey(), 1L);
                }
            }
            return result;
        }

        synchronized double masteryMultiplier(java.util.UUID player, String mastery) {
            Contribution contribution = contributions.get(player);
            if (contribution == null) {
                // NaN signals that no multiplier has been stored yet.
                return Double.NaN;
            }
            Double value = contribution.masteryMultipliers.get(mastery);
            return value == null ? Double.NaN : value;
        }

        synchronized void setMasteryMultiplier(java.util.UUID player, String mastery, double multiplier) {
            Contribution contribution = contributions.get(player);
            if (contribution == null) {
                return;
            }
            // Stored clamped into [0, 1]; non-finite values are stored as 0. Nothing is stored for
            // a player who has no contribution.
            contribution.masteryMultipliers.put(mastery,
                    Double.isFinite(multiplier) ? Math.max(0.0D, Math.min(1.0D, multiplier)) : 0.0D);
        }

        synchronized long scaleMasteryCredit(java.util.UUID player, String mastery,
                                              long acceptedTenths, double multiplier) {
            Contribution contribution = contributions.get(player);
            if (contribution == null || acceptedTenths <= 0L || multiplier <= 0.0D
                    || !Double.isFinite(multiplier)) {
                return 0L;
            }
            // Adds the carried fraction. For example, 25 tenths at 0.3 give 7.5, yielding 7 and
            // carrying 0.5; the next 25 give 8.0, yielding 8.
            double exact = acceptedTenths * Math.min(1.0D, multiplier)
                    + contribution.masteryRemainders.getOrDefault(mastery, 0.0D);
            // The small epsilon keeps values like 7.9999999 from flooring to 7.
            long whole = (long) Math.floor(exact + 1.0E-9D);
            contribution.masteryRemainders.put(mastery, Math.max(0.0D, exact - whole));
            return Math.max(0L, whole);
        }
    }

    private static final class Contribution {
        /**
         * Damage grouped by wall-clock second, oldest first.
         */
        final Deque<DamageBucket> buckets = new ArrayDeque<>();
        /**
         * Per-mastery multiplier fixed for this life, and fractional tenths carried between hits.
         */
        final Map<String, Double> masteryMultipliers = new LinkedHashMap<>();
        final Map<String, Double> masteryRemainders = new LinkedHashMap<>();

        void add(long damageTenths, long nowMillis) {
            long second = nowMillis / 1000L;
            DamageBucket last = buckets.peekLast();
            // Hits in the same second merge into the last bucket; otherwise a new bucket is
            // appended, keeping at most 64.
            if (last != null && last.second == second) {
                last.damageTenths += damageTenths;
            } else {
                while (buckets.size() >= 64) {
                    buckets.removeFirst();
                }
                buckets.addLast(new DamageBucket(second, damageTenths));
            }
        }

        long since(long cutoffMillis) {
            // Works at second granularity. For example, now 100500 with a 30000 window cuts at
            // second 70, so second 69 is dropped and 70 is kept.
            long cutoffSecond = cutoffMillis / 1000L;
            // The drop is permanent, so later calls with an earlier cutoff cannot recover
            // discarded damage.
            while (!buckets.isEmpty() && buckets.peekFirst().second < cutoffSecond) {
                buckets.removeFirst();
            }
            long result = 0L;
            for (DamageBucket bucket : buckets) {
                result += bucket.damageTenths;
            }
            return result;
        }
    }

    /**
     * One second of damage in tenths; only the amount changes once it is created.
     */
    private static final class DamageBucket {
        final long second;
        long damageTenths;

        DamageBucket(long second, long damageTenths) {
            this.second = second;
            this.damageTenths = damageTenths;
        }
    }

    /**
     * Pending knockback bonus for a target, consumed by onKnockback within 250 ms.
     */
    private static final class KnockbackContext {
        final double bonus;
        final long timeMillis;

        KnockbackContext(double bonus, long timeMillis) {
            this.bonus = bonus;
            this.timeMillis = timeMillis;
        }
    }

    /**
     * Ranged item remembered at use time, with hand, dimension, game tick and wall-clock time used
     * for matching and expiry.
     */
    private static final class LaunchContext {
        final ItemStack stack;
        final InteractionHand hand;
        final ResourceKey<Level> dimension;
        final long gameTime;
        final long timeMillis;

        LaunchContext(ItemStack stack, InteractionHand hand,
                      ResourceKey<Level> dimension,
                      long gameTime, long timeMillis) {
            this.stack = stack;
            this.hand = hand;
            this.dimension = dimension;
            this.gameTime = gameTime;
            this.timeMillis = timeMillis;
        }
    }
}
