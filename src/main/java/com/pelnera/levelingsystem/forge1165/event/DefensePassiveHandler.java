/*
 * Applies defense-aptitude passives on the server: hurtArmor scales armor wear, the damage
 * listener cuts final damage by the strongest of three reductions, and the player tick expires
 * adaptation stacks. Each path loads the player's progress data from LevelingService and gates
 * every passive through activeLevel, which checks global config, the per-passive toggle, player
 * level and effective defense rank. Per-player combat state lives in a concurrent map keyed by
 * UUID; state() creates it lazily and clear() is the only place it is removed. Damage sources are
 * classified by identity against DamageSource constants and by substrings of a normalized message
 * id.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DefenseCombatState;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DefensePassiveHandler {
    /**
     * Entries outlive a single event and are only dropped by clear, so callers must clear a
     * player's entry when they no longer need it.
     */
    private static final Map<UUID, DefenseState> STATES = new ConcurrentHashMap<>();

    private DefensePassiveHandler() {
    }

    /**
     * Returns false when nothing was done (not a server player, no data, or the passive is
     * inactive); otherwise it returns true after applying its own wear, even if no armor slot was
     * damaged.
     */
    public static boolean hurtArmor(PlayerEntity rawPlayer, DamageSource source, float incomingDamage) {
        if (!(rawPlayer instanceof ServerPlayerEntity) || incomingDamage <= 0.0F) {
            return false;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
        Optional<PlayerProgressData> optionalData = LevelingService.INSTANCE.data(player);
        if (!optionalData.isPresent()) {
            return false;
        }
        PlayerProgressData data = optionalData.get();
        int level = activeLevel(data, "solslevelingsystem:def/tempered_armor");
        if (level <= 0) {
            return false;
        }
        // Base wear is a quarter of the damage, truncated and never below 1: 10 damage gives 2,
        // and 2 damage gives 1.
        int vanillaWear = (int) Math.max(1.0F, incomingDamage / 4.0F);
        double multiplier = 1.0D - DefensePassiveRules.temperedDurabilityReduction(level);
        // Only ensures a state entry exists for this player; the result is not used here.
        state(player);
        EquipmentSlotType[] slots = {EquipmentSlotType.HEAD, EquipmentSlotType.CHEST,
                EquipmentSlotType.LEGS, EquipmentSlotType.FEET};
        for (int index = 0; index < slots.length; index++) {
            EquipmentSlotType slot = slots[index];
            ItemStack stack = player.func_184582_a(slot);
            if (stack.func_190926_b() || !(stack.func_77973_b() instanceof ArmorItem)) {
                continue;
            }
            // Pieces skipped here take no wear at all from a source for which func_76347_k is
            // true.
            if (source.func_76347_k() && stack.func_77973_b().func_234687_u_()) {
                continue;
            }
            // Fractional wear is applied with a matching chance of one extra point.
            double exactWear = vanillaWear * multiplier;
            int adjustedWear = (int) Math.floor(exactWear);
            // For example, wear 2 with a 25% reduction gives 1.5: floor 1, with a 50% chance of
            // becoming 2, so the average stays at 1.5.
            if (player.func_70681_au().nextDouble() < exactWear - adjustedWear) {
                adjustedWear++;
            }
            if (adjustedWear > 0) {
                // Wear that rounds to zero is skipped entirely; the callback runs for the slot
                // whose item breaks.
                stack.func_222118_a(adjustedWear, player, broken -> broken.func_213361_c(slot));
            }
        }
        return true;
    }

    /**
     * HIGH priority applies the reduction before lower-priority listeners read the final amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)
                || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        LevelingService.INSTANCE.data(player).ifPresent(data -> applyFinalDamage(player, data, event));
    }

    private static void applyFinalDamage(ServerPlayerEntity player, PlayerProgressData data, LivingDamageEvent event) {
        DamageSource source = event.getSource();
        // Wall-clock milliseconds drive every recharge, duration and cooldown, so these timers
        // keep running while the server is paused.
        long now = System.currentTimeMillis();
        DefenseState state = state(player);
        double guardedReduction = 0.0D;
        double lastBastionReduction = 0.0D;
        double adaptationReduction = 0.0D;

        int guardedLevel = activeLevel(data, "solslevelingsystem:def/guarded");
        if (guardedLevel > 0 && isGuardedAttack(player, source, event.getAmount())) {
            long recharge = DefensePassiveRules.guardedRechargeSeconds(guardedLevel) * 1000L;
            // The recharge is consumed only when the attack qualifies, so ineligible hits never
            // start the cooldown.
            if (state.combat.consumeGuarded(now, recharge)) {
                guardedReduction = DefensePassiveRules.guardedReduction(guardedLevel);
            }
        }

        int lastBastionLevel = activeLevel(data, "solslevelingsystem:def/last_bastion");
        if (lastBastionLevel > 0
                && DefensePassiveRules.isLastBastionHealthActive(player.func_110143_aJ(), player.func_110138_aP())
                && isDirectAttack(player, source)) {
            lastBastionReduction = DefensePassiveRules.lastBastionReduction(lastBastionLevel);
        }

        int adaptationLevel = activeLevel(data, "solslevelingsystem:def/adaptation");
        DamageCategory category = adaptationLevel <= 0 ? null : adaptationCategory(player, source);
        if (category != null) {
            // Stacks and category are read before recording so that the client is notified only
            // when the count or category actually changes.
            int previousStacks = state.combat.getAdaptationStacks();
            String previousCategory = state.combat.getAdaptationCategory();
            adaptationReduction = state.combat.recordAdaptation(
                    category.name(), now,
                    DefensePassiveRules.adaptationPerStack(adaptationLevel),
                    DefensePassiveRules.adaptationMaximumStacks(),
                    DefensePassiveRules.adaptationDurationMillis(adaptationLevel),
                    DefensePassiveRules.adaptationStackCooldownMillis());
            int currentStacks = state.combat.getAdaptationStacks();
            if (currentStacks > 0 && (currentStacks != previousStacks
                    || !category.name().equals(previousCategory))) {
                LevelingNetwork.sendAdaptationStack(player, adaptationLevel, currentStacks);
            }
            // recordAdaptation's result is capped again by the level's maximum before it competes
            // with the other reductions.
            adaptationReduction = Math.min(
                    DefensePassiveRules.adaptationMaximum(adaptationLevel), adaptationReduction);
        }

        // Reductions do not stack; only one value comes back from the rules, for example max(0.3,
        // 0, 0.2) → damage 10 becomes 7.
        double applied = DefensePassiveRules.strongestDirectDamageReduction(
                guardedReduction, lastBastionReduction, adaptationReduction);
        if (applied > 0.0D) {
            event.setAmount((float) (event.getAmount() * (1.0D - applied)));
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase so the work runs once per tick, not in both phases.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        LevelingService.INSTANCE.data(player).ifPresent(data -> tick(player, data));
    }

    private static void tick(ServerPlayerEntity player, PlayerProgressData data) {
        DefenseState state = state(player);
        // When the passive is off or gated out, stacks are dropped at once instead of waiting to
        // expire.
        if (activeLevel(data, "solslevelingsystem:def/adaptation") <= 0) {
            state.combat.clearAdaptation();
            return;
        }
        state.combat.expire(System.currentTimeMillis());
    }

    private static boolean isGuardedAttack(ServerPlayerEntity player, DamageSource source, float amount) {
        // Hits below the configured minimum never trigger Guarded and leave its recharge
        // untouched.
        if (amount < LevelingCommonConfig.GUARDED_MINIMUM_DAMAGE.get()) {
            return false;
        }
        String id = id(source);
        // Environmental, fire and effect damage are excluded both by constant identity and by id
        // substring, so a source caught by neither is treated as an attack.
        if (source == DamageSource.field_76366_f || source == DamageSource.field_76367_g
                || source == DamageSource.field_220302_v
                || source == DamageSource.field_82727_n
                || source == DamageSource.field_76369_e || source == DamageSource.field_76379_h
                || source == DamageSource.field_76380_i
                || source == DamageSource.field_76368_d || source.func_76347_k()
                || id.contains("starv") || id.contains("cactus") || id.contains("berry")
                || id.contains("poison") || id.contains("wither") || id.contains("drown")
                || id.contains("fall") || id.contains("void") || id.contains("outofworld")
                || id.contains("suffocat") || id.contains("inwall") || id.contains("burn")
                || id.contains("fire") || id.contains("lava")) {
            return false;
        }
        // A matching generic source counts as an ailment only while AilmentDamageContext marks a
        // poison tick for this player.
        if (source == DamageSource.field_76376_m && AilmentDamageContext.isPoisonTick(player)) {
            return false;
        }
        return true;
    }

    private static boolean isDirectAttack(ServerPlayerEntity player, DamageSource source) {
        Entity attacker = source.func_76346_g();
        Entity direct = source.func_76364_f();
        String id = id(source);
        // This exclusion list is narrower than Guarded's, so fall, fire and drowning damage can
        // still count for Last Bastion.
        boolean excluded = source == DamageSource.field_76366_f
                || source == DamageSource.field_82727_n
                || source == DamageSource.field_76380_i
                || id.contains("poison") || id.contains("wither") || id.contains("starv")
                || id.contains("void") || id.contains("outofworld")
                || (source == DamageSource.field_76376_m && AilmentDamageContext.isPoisonTick(player));
        // Explosion status and self-inflicted hits are passed through so the rules class makes the
        // final call.
        return DefensePassiveRules.isLastBastionDamageEligible(
                attacker != null, direct != null, source.func_94541_c(),
                attacker == player || direct == player, excluded);
    }

    private static DamageCategory adaptationCategory(ServerPlayerEntity player, DamageSource source) {
        String id = id(source);
        Entity attacker = source.func_76346_g();
        Entity direct = source.func_76364_f();
        // Self-inflicted damage never builds adaptation stacks.
        if (attacker == player || direct == player) {
            return null;
        }
        // Attacks from entities that OwnedEntityDetector reports as owned are ignored.
        if (attacker instanceof LivingEntity
                && OwnedEntityDetector.isOwned((LivingEntity) attacker)) {
            return null;
        }
        if (source == DamageSource.field_76366_f || source == DamageSource.field_76369_e
                || source == DamageSource.field_76367_g || source == DamageSource.field_220302_v
                || source == DamageSource.field_76379_h || source == DamageSource.field_76380_i
                || source == DamageSource.field_76368_d || source == DamageSource.field_82727_n
                || id.contains("poison") || id.contains("wither") || id.contains("starv")
                || id.contains("drown") || id.contains("suffocat") || id.contains("inwall")
                || id.contains("cactus") || id.contains("berry") || id.contains("fall")
                || id.contains("void") || id.contains("outofworld")
                || id.equals("kill") || id.equals("onfire") || id.equals("infire") || id.equals("lava")) {
            return null;
        }
        if (source == DamageSource.field_76376_m && AilmentDamageContext.isPoisonTick(player)) {
            return null;
        }
        // Fire with neither an attacker nor a direct entity is treated as environmental and
        // skipped.
        if (source.func_76347_k() && attacker == null && direct == null) {
            return null;
        }
        // The order decides overlaps: a source flagged as both projectile and fire counts as
        // PROJECTILE.
        if (source.func_76352_a()) {
            return DamageCategory.PROJECTILE;
        }
        if (source.func_94541_c()) {
            return DamageCategory.EXPLOSION;
        }
        if (source.func_76347_k()) {
            return DamageCategory.FIRE;
        }
        if (source.func_82725_o() || id.contains("magic") || id.contains("spell")
                || id.contains("fang")) {
            return DamageCategory.MAGIC;
        }
        // Anything left that has no attacker entity gets no category.
        return attacker != null ? DamageCategory.MELEE : null;
    }

    /**
     * Returns the stored level only when passives are enabled globally, this passive is toggled
     * on, the player level meets the configured requirement and the effective defense rank reaches
     * the rules' minimum; otherwise it returns 0.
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
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(), data.getEarnedEntitlement());
        return allocation.rank("solslevelingsystem:def") >= DefensePassiveRules.requiredAptitudeRank(id, level)
                ? level : 0;
    }

    private static String id(DamageSource source) {
        // Lowercases the id and strips underscores and dots, so that "inWall" becomes "inwall" and
        // the substring checks ignore case and separators.
        return source.func_76355_l().toLowerCase(Locale.ROOT).replace("_", "").replace(".", "");
    }

    private static DefenseState state(ServerPlayerEntity player) {
        // computeIfAbsent on the concurrent map creates at most one state per UUID, even if two
        // threads ask at the same time.
        return STATES.computeIfAbsent(player.func_110124_au(), ignored -> new DefenseState());
    }

    /**
     * A null player is ignored, so it is safe to call from any logout or cleanup path.
     */
    public static void clear(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        STATES.remove(player.func_110124_au());
    }

    enum DamageCategory { MELEE, PROJECTILE, EXPLOSION, FIRE, MAGIC }

    private static final class DefenseState {
        /**
         * The combat state starts from the time its entry is created, not the time of the player's
         * first hit.
         */
        final DefenseCombatState combat = new DefenseCombatState(System.currentTimeMillis());
    }
}
