/*
 * Applies four defensive passives on the server: tempered armor wear, guarded and last-bastion
 * damage reduction, and adaptation stacks. A single access check, activeLevel, gates every
 * passive; it requires the global passive switch, the player's per-passive toggle, the player
 * level and the defense aptitude rank. Per-player combat state lives in STATES, keyed by UUID. It
 * is created lazily, expired or cleared every player tick, and dropped by clear. On each damage
 * event, up to three reductions are computed and then combined through DefensePassiveRules. The
 * computation uses wall-clock time, so recharges and stack timers run in real milliseconds.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DefenseCombatState;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Vollständige serverseitige Endschadens- und Trefferhistorien-Integration der vier
 * Verteidigungspassiven.
 */
public final class DefensePassiveHandler {
    /**
     * Concurrent map keyed by player UUID. Entries are added only by state() and removed only by
     * clear().
     */
    private static final Map<UUID, DefenseState> STATES = new ConcurrentHashMap<>();

    private DefensePassiveHandler() {}

    /**
     * Zieht Rüstungsverschleiß über die ItemStack-Schadensmethode ab. Gibt true zurück,
     * wenn die aktive Abwehr den normalen Verschleißaufruf vollständig ersetzt hat.
     */
    public static boolean hurtArmor(Player rawPlayer, DamageSource source,
            float incomingDamage) {
        // Returning false leaves the normal armor wear path to the caller.
        if (!(rawPlayer instanceof ServerPlayer player) || incomingDamage <= 0.0F) {
            return false;
        }
        Optional<PlayerProgressData> optional = LevelingService.INSTANCE
                .data(player);
        if (!optional.isPresent()) {
            return false;
        }
        PlayerProgressData data = optional.get();
        int level = activeLevel(data, "solslevelingsystem:def/tempered_armor");
        if (level <= 0) {
            return false;
        }
        // Wear is a quarter of the damage, truncated and at least 1. For example, 10 damage gives
        // 2, and 2 damage gives 1.
        int vanillaWear = (int) Math.max(1.0F, incomingDamage / 4.0F);
        double multiplier = 1.0D - DefensePassiveRules
                .temperedDurabilityReduction(level);
        state(player);
        EquipmentSlot[] slots = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
        for (int index = 0; index < slots.length; index++) {
            EquipmentSlot slot = slots[index];
            ItemStack stack = player.m_6844_(slot);
            // Skips empty slots and non-armor items. For fire-tagged sources it also skips items
            // for which m_41475_ is true.
            if (stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem)
                    || DamageSourceCompat.fire(source) && stack.m_41720_().m_41475_()) {
                continue;
            }
            // Fractional wear is rounded up at random in proportion to the fraction. With wear 2
            // and multiplier 0.7, the exact value is 1.4; the result is 1, or 2 when the drawn
            // value is below 0.4.
            double exactWear = vanillaWear * multiplier;
            int adjustedWear = (int) Math.floor(exactWear);
            if (player.m_217043_().m_188500_() < exactWear - adjustedWear) {
                adjustedWear++;
            }
            // A piece whose adjusted wear is 0 takes no damage call at all.
            if (adjustedWear > 0) {
                stack.m_41622_(adjustedWear, player,
                        broken -> broken.m_21166_(slot));
            }
        }
        // Returns true whenever the passive is active, even if no armor piece was worn.
        return true;
    }

    /**
     * Endschadenspipeline nach Blockieren, Rüstung, Reduktion und Effekten.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()
                || event.getAmount() <= 0.0F) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data ->
                applyFinalDamage(player, data, event));
    }

    private static void applyFinalDamage(ServerPlayer player, PlayerProgressData data,
            LivingDamageEvent event) {
        DamageSource source = event.getSource();
        // Wall-clock time, shared by all three passives' timers within one hit.
        long now = System.currentTimeMillis();
        DefenseState state = state(player);
        double guardedReduction = 0.0D;
        double lastBastionReduction = 0.0D;
        double adaptationReduction = 0.0D;

        int guardedLevel = activeLevel(data, "solslevelingsystem:def/guarded");
        if (guardedLevel > 0 && isGuardedAttack(player, source, event.getAmount())) {
            // The reduction applies only when the state accepts a charge at this time with this
            // recharge. A successful call uses up the charge.
            long recharge = DefensePassiveRules.guardedRechargeSeconds(guardedLevel) * 1000L;
            if (state.combat.consumeGuarded(now, recharge)) {
                guardedReduction = DefensePassiveRules
                        .guardedReduction(guardedLevel);
            }
        }

        int lastBastionLevel = activeLevel(data, "solslevelingsystem:def/last_bastion");
        // Requires the health condition from the rules and a source that counts as direct.
        if (lastBastionLevel > 0
                && DefensePassiveRules.isLastBastionHealthActive(player.m_21223_(),
                player.m_21233_())
                && isDirectAttack(player, source)) {
            lastBastionReduction = DefensePassiveRules
                    .lastBastionReduction(lastBastionLevel);
        }

        int adaptationLevel = activeLevel(data, "solslevelingsystem:def/adaptation");
        // A null category means this hit neither records nor grants adaptation.
        DamageCategory category = adaptationLevel <= 0 ? null
                : adaptationCategory(player, source);
        if (category != null) {
            // The values before recording are kept so that a packet is sent only on change.
            int previousStacks = state.combat.getAdaptationStacks();
            String previousCategory = state.combat.getAdaptationCategory();
            adaptationReduction = state.combat.recordAdaptation(category.name(), now,
                    DefensePassiveRules.adaptationPerStack(adaptationLevel),
                    DefensePassiveRules.adaptationMaximumStacks(),
                    DefensePassiveRules.adaptationDurationMillis(adaptationLevel),
                    DefensePassiveRules.adaptationStackCooldownMillis());
            int currentStacks = state.combat.getAdaptationStacks();
            // Syncs only when stacks are positive and either the count or the category changed, so
            // repeated hits with no change send nothing.
            if (currentStacks > 0 && (currentStacks != previousStacks
                    || !category.name().equals(previousCategory))) {
                LevelingNetwork.sendAdaptationStack(player, adaptationLevel, currentStacks);
            }
            // The per-level maximum caps whatever recordAdaptation returned.
            adaptationReduction = Math.min(DefensePassiveRules
                    .adaptationMaximum(adaptationLevel), adaptationReduction);
        }

        // The three candidates are not multiplied here; the rules method decides the single
        // reduction applied.
        double applied = DefensePassiveRules.strongestDirectDamageReduction(
                guardedReduction, lastBastionReduction, adaptationReduction);
        if (applied > 0.0D) {
            // For example, 10 damage with a 0.25 reduction becomes 7.5.
            event.setAmount((float) (event.getAmount() * (1.0D - applied)));
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        LevelingService.INSTANCE.data(player).ifPresent(data ->
                tick(player, data));
    }

    private static void tick(ServerPlayer player, PlayerProgressData data) {
        DefenseState state = state(player);
        // If adaptation is inactive, stacks are wiped so no stale reduction survives. Otherwise
        // only the timed-out stacks are expired.
        if (activeLevel(data, "solslevelingsystem:def/adaptation") <= 0) {
            state.combat.clearAdaptation();
        } else {
            state.combat.expire(System.currentTimeMillis());
        }
    }

    private static boolean isGuardedAttack(ServerPlayer player, DamageSource source,
            float amount) {
        // Hits below the configured minimum never use the guarded charge.
        if (amount < LevelingCommonConfig.GUARDED_MINIMUM_DAMAGE.get()) {
            return false;
        }
        String id = id(source);
        // Environmental and ailment damage is excluded by damage-type key, the fire tag and
        // substrings of the normalized id.
        if (source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_268612_)
                || DamageSourceCompat.fire(source)
                || id.contains("starv") || id.contains("cactus")
                || id.contains("berry") || id.contains("poison")
                || id.contains("wither") || id.contains("drown")
                || id.contains("fall") || id.contains("void")
                || id.contains("outofworld") || id.contains("suffocat")
                || id.contains("inwall") || id.contains("burn") || id.contains("fire")
                || id.contains("lava")) {
            return false;
        }
        // The first key, which DamageSourceCompat.magic also tests, is excluded only while a
        // poison tick is in scope for this player.
        return !(source.m_276093_(DamageTypes.f_268515_)
                && AilmentDamageContext.isPoisonTick(player));
    }

    private static boolean isDirectAttack(ServerPlayer player, DamageSource source) {
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        String id = id(source);
        // A narrower exclusion list than the guarded one.
        boolean excluded = source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268724_)
                || id.contains("poison") || id.contains("wither")
                || id.contains("starv") || id.contains("void")
                || id.contains("outofworld")
                || source.m_276093_(DamageTypes.f_268515_)
                && AilmentDamageContext.isPoisonTick(player);
        // The rules decide eligibility from whether an attacker and a direct entity exist, whether
        // the source is an explosion, whether it is self-inflicted, and the exclusion flag.
        return DefensePassiveRules.isLastBastionDamageEligible(
                attacker != null, direct != null, DamageSourceCompat.explosion(source),
                attacker == player || direct == player, excluded);
    }

    private static DamageCategory adaptationCategory(ServerPlayer player,
            DamageSource source) {
        String id = id(source);
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // Self-inflicted hits and hits from owned living attackers never build adaptation.
        if (attacker == player || direct == player
                || attacker instanceof LivingEntity living
                && OwnedEntityDetector.isOwned(living)) {
            return null;
        }
        if (source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268493_)
                || id.contains("poison") || id.contains("wither")
                || id.contains("starv") || id.contains("drown")
                || id.contains("suffocat") || id.contains("inwall")
                || id.contains("cactus") || id.contains("berry")
                || id.contains("fall") || id.contains("void")
                || id.contains("outofworld") || id.equals("kill")
                || id.equals("onfire") || id.equals("infire") || id.equals("lava")) {
            return null;
        }
        if (source.m_276093_(DamageTypes.f_268515_) && AilmentDamageContext.isPoisonTick(player)) {
            return null;
        }
        // Fire with neither an attacker nor a direct entity is treated as environmental and
        // ignored.
        if (DamageSourceCompat.fire(source) && attacker == null && direct == null) return null;
        // The order matters: a source that is both projectile and fire counts as PROJECTILE.
        if (DamageSourceCompat.projectile(source)) return DamageCategory.PROJECTILE;
        if (DamageSourceCompat.explosion(source)) return DamageCategory.EXPLOSION;
        if (DamageSourceCompat.fire(source)) return DamageCategory.FIRE;
        if (DamageSourceCompat.magic(source) || id.contains("magic")
                || id.contains("spell") || id.contains("fang")) {
            return DamageCategory.MAGIC;
        }
        // Anything left counts as MELEE only when there is an attacker.
        return attacker != null ? DamageCategory.MELEE : null;
    }

    private static int activeLevel(PlayerProgressData data, String id) {
        // Each gate returns 0. That covers the global switch, the per-passive toggle, a missing
        // level, too low a player level and too low a defense rank.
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
        AptitudeAllocation allocation = AptitudeAllocation.effective(
                data.getAllocation(), LevelingCommonConfig.aptitudeCap(),
                data.getEarnedEntitlement());
        // The rank comes from the capped, effective allocation, not from the raw one.
        return allocation.rank("solslevelingsystem:def")
                >= DefensePassiveRules.requiredAptitudeRank(id, level) ? level : 0;
    }

    private static String id(DamageSource source) {
        // Lower-cases the id and strips underscores and dots, so "on_fire" becomes "onfire" and
        // matches the checks above.
        return source.m_19385_().toLowerCase(Locale.ROOT)
                .replace("_", "").replace(".", "");
    }

    private static DefenseState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new DefenseState());
    }

    /**
     * Null-safe. After this call, the next access creates fresh state.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        STATES.remove(player.m_20148_());
    }

    /**
     * Constant names are passed as the category string to recordAdaptation, so renaming one
     * changes what counts as a category switch.
     */
    enum DamageCategory {
        MELEE,
        PROJECTILE,
        EXPLOSION,
        FIRE,
        MAGIC
    }

    private static final class DefenseState {
        /**
         * The combat state is seeded with the time this player's state was created.
         */
        final DefenseCombatState combat = new DefenseCombatState(System.currentTimeMillis());
    }
}
