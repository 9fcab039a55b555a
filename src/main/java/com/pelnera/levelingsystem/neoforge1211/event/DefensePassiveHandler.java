/*
 * Applies a player's defensive passives on the server. It scales armor durability loss for
 * tempered_armor and cuts incoming damage through guarded, last_bastion and adaptation. Each event
 * handler, and the hurtArmor hook, first asks activeLevel whether a passive is usable and takes
 * its numbers from DefensePassiveRules. Timing state lives in one DefenseState per player in a
 * UUID-keyed map. Damage events read and update that state, the post-tick handler expires or
 * clears adaptation data, and clear drops the entry. The two public cooldown queries read the same
 * state without creating it.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.DefenseCombatState;
import com.pelnera.levelingsystem.core.passive.DefensePassiveRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DefensePassiveHandler {
  /**
   * Entries are created lazily by state() and removed only by clear(player); a player never
   * cleared keeps an entry here.
   */
  private static final Map<UUID, DefenseState> STATES = new ConcurrentHashMap<>();

  private DefensePassiveHandler() {}

  /**
   * LOWEST priority lets this scale the wear value after higher-priority listeners have set their
   * own.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onArmorWear(ArmorHurtEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }

    PlayerProgressData data = LevelingService.INSTANCE.data(player).orElse(null);
    if (data == null) {
      return;
    }
    int level = activeLevel(data, "solslevelingsystem:def/tempered_armor");
    if (level <= 0) {
      return;
    }

    // The multiplier is the share of wear that remains; for example, a reduction of 0.25 gives
    // 0.75.
    double multiplier = 1.0D - DefensePassiveRules.temperedDurabilityReduction(level);
    for (EquipmentSlot slot : event.getArmorMap().keySet()) {
      // Non-armor stacks in the map keep their original wear value.
      if (!(event.getArmorItemStack(slot).getItem() instanceof ArmorItem)) {
        continue;
      }
      // Fractions are rounded at random so the expected wear equals the scaled value. For example,
      // 2 × 0.75 = 1.5 floors to 1, and a 50% roll adds 1 more.
      double wear = event.getNewDamage(slot).floatValue() * multiplier;
      int whole = (int) Math.floor(wear);
      int next = whole + (player.getRandom().nextDouble() < wear - whole ? 1 : 0);
      event.setNewDamage(slot, next);
    }
  }

  /**
   * Called by PlayerEntityExhaustionMixin before vanilla armor wear. With tempered_armor active it
   * applies the scaled wear itself and returns true, so vanilla wear (and its ArmorHurtEvent, which
   * onArmorWear would scale again) is skipped and a hit wears the armor once.
   */
  public static boolean hurtArmor(Player rawPlayer, DamageSource source, float incomingDamage) {
    // Non-server players and non-positive damage return false, so the vanilla wear path runs
    // unchanged.
    if (!(rawPlayer instanceof ServerPlayer player) || incomingDamage <= 0.0F) {
      return false;
    }
    PlayerProgressData data = LevelingService.INSTANCE.data(player).orElse(null);
    if (data == null) {
      return false;
    }
    int level = activeLevel(data, "solslevelingsystem:def/tempered_armor");
    if (level <= 0) {
      return false;
    }
    // Base wear is damage / 4, truncated, with a minimum of 1. For example, 10 damage gives 2.
    int vanillaWear = (int) Math.max(1.0F, incomingDamage / 4.0F);
    double multiplier = 1.0D - DefensePassiveRules.temperedDurabilityReduction(level);
    // Only the four humanoid armor slots are worn here.
    for (EquipmentSlot slot : new EquipmentSlot[] {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
      ItemStack stack = player.getItemBySlot(slot);
      // A stack whose canBeHurtBy rejects this source takes no wear, just as it wouldn't on the
      // vanilla path.
      if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem) || !stack.canBeHurtBy(source)) {
        continue;
      }
      double wear = vanillaWear * multiplier;
      int whole = (int) Math.floor(wear);
      int next = whole + (player.getRandom().nextDouble() < wear - whole ? 1 : 0);
      // A roll that rounds down to 0 skips hurtAndBreak entirely.
      if (next > 0) {
        stack.hurtAndBreak(next, player, slot);
      }
    }
    // True is returned whenever tempered_armor is active, even if no slot took wear, because
    // vanilla wear must still be skipped.
    return true;
  }

  /**
   * HIGH priority runs this before lower-priority listeners, so they see the already reduced
   * damage.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void damage(LivingDamageEvent.Pre event) {
    // Zero damage returns early, so a harmless hit can't spend the guarded charge.
    if (!(event.getEntity() instanceof ServerPlayer) || event.getNewDamage() <= 0.0F) {
      return;
    }
    ServerPlayer player = (ServerPlayer) event.getEntity();
    LevelingService.INSTANCE
        .data(player)
        .ifPresent(data -> applyFinalDamage(player, data, event));
  }

  private static void applyFinalDamage(
      ServerPlayer player, PlayerProgressData data, LivingDamageEvent.Pre event) {
    DamageSource source = event.getSource();
    // Cooldowns and adaptation windows use wall-clock milliseconds, not game ticks.
    long now = System.currentTimeMillis();
    DefenseState state = state(player);
    double guardedReduction = 0.0D;
    double lastBastionReduction = 0.0D;
    double adaptationReduction = 0.0D;

    int guardedLevel = activeLevel(data, "solslevelingsystem:def/guarded");
    if (guardedLevel > 0
        && isGuardedAttack(player, source, event.getNewDamage())) {
      // A recharge in seconds becomes milliseconds; for example, 8 s gives 8000.
      long recharge = DefensePassiveRules.guardedRechargeSeconds(guardedLevel) * 1_000L;
      // The charge is consumed here, before the other reductions are worked out. It is spent even
      // when last_bastion or adaptation ends up deciding the final value at the combining step.
      if (state.combat.consumeGuarded(now, recharge)) {
        guardedReduction = DefensePassiveRules.guardedReduction(guardedLevel);
      }
    }

    int lastBastionLevel = activeLevel(data, "solslevelingsystem:def/last_bastion");
    if (lastBastionLevel > 0
        && DefensePassiveRules.isLastBastionHealthActive(
            player.getHealth(), player.getMaxHealth())
        && isDirectAttack(player, source)) {
      lastBastionReduction = DefensePassiveRules.lastBastionReduction(lastBastionLevel);
    }

    int adaptationLevel = activeLevel(data, "solslevelingsystem:def/adaptation");
    // A null category means the hit doesn't count for adaptation: the passive is inactive or
    // adaptationCategory rejected the source.
    DamageCategory category =
        adaptationLevel <= 0 ? null : adaptationCategory(player, source);
    if (category != null) {
      int maxStacks = DefensePassiveRules.adaptationMaximumStacks(adaptationLevel);
      int slots = DefensePassiveRules.adaptationCategorySlots(adaptationLevel);
      boolean hasImmunity =
          DefensePassiveRules.adaptationHasImmunitySurge(adaptationLevel);
      // Stacks are tracked per category name, so each DamageCategory builds and expires its own
      // stacks, within the slot limit for the level.
      DefenseCombatState.AdaptationHitResult result =
          state.combat.recordAdaptationDetailed(
              category.name(),
              now,
              DefensePassiveRules.adaptationPerStack(adaptationLevel),
              maxStacks,
              DefensePassiveRules.adaptationDurationMillis(adaptationLevel),
              DefensePassiveRules.adaptationStackCooldownMillis(),
              slots,
              hasImmunity,
              DefensePassiveRules.adaptationImmunityWindowMillis(),
              DefensePassiveRules.adaptationImmunityCooldownMillis());
      // Immunity zeroes the damage and returns at once, skipping the combining step. A guarded
      // charge consumed above stays spent.
      if (result.isImmune()) {
        event.setNewDamage(0.0F);
        player.level().playSound(
            null, player.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS,
            0.75F, 1.35F);
        LevelingNetwork.sendPassiveCue(player, "immunity", adaptationLevel, 30);
        if (player.level() instanceof ServerLevel) {
          ((ServerLevel) player.level()).sendParticles(
              ParticleTypes.ENCHANTED_HIT,
              player.getX(), player.getY() + 1.0D, player.getZ(),
              12, 0.45D, 0.5D, 0.45D, 0.12D);
        }
        return;
      }

      // The client is told only when the stack count grew, not on refreshes.
      if (result.getStacks() > 0 && result.isStackIncreased()) {
        LevelingNetwork.sendAdaptationStack(player, adaptationLevel, result.getStacks());
      }
      // The reduction from the stacks is capped at the level's adaptation maximum.
      adaptationReduction = Math.min(
          DefensePassiveRules.adaptationMaximum(adaptationLevel),
          result.getReduction());
    }

    // The three fractions go to DefensePassiveRules to be combined, and the result scales the
    // damage; for example, 0.3 turns 10 damage into 7.
    double applied = DefensePassiveRules.strongestDirectDamageReduction(
        guardedReduction, lastBastionReduction, adaptationReduction);
    if (applied > 0.0D) {
      event.setNewDamage((float) (event.getNewDamage() * (1.0D - applied)));
    }
  }

  @SubscribeEvent
  public static void playerTick(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer)) {
      return;
    }
    ServerPlayer player = (ServerPlayer) event.getEntity();
    LevelingService.INSTANCE.data(player).ifPresent(data -> tick(player, data));
  }

  /**
   * Each server tick either wipes adaptation data, when the passive is no longer active, or
   * expires stale entries against the current time.
   */
  private static void tick(ServerPlayer player, PlayerProgressData data) {
    DefenseState state = state(player);
    if (activeLevel(data, "solslevelingsystem:def/adaptation") <= 0) {
      state.combat.clearAdaptation();
      return;
    }
    state.combat.expire(System.currentTimeMillis());
  }

  /**
   * Damage below the configured minimum never triggers guarded. The remaining checks reject
   * environmental, fire and ailment sources both by damage type and by substrings of the
   * normalized message id, so sources with different types but similar ids are caught too.
   */
  private static boolean isGuardedAttack(
      ServerPlayer player, DamageSource source, float amount) {
    if (amount < LevelingCommonConfig.GUARDED_MINIMUM_DAMAGE.get()) {
      return false;
    }
    String id = id(source);
    // Magic damage counts as excluded only when AilmentDamageContext reports a poison tick for
    // this player; other magic damage stays eligible.
    return !source.is(DamageTypes.STARVE)
        && !source.is(DamageTypes.CACTUS)
        && !source.is(DamageTypes.SWEET_BERRY_BUSH)
        && !source.is(DamageTypes.WITHER)
        && !source.is(DamageTypes.DROWN)
        && !source.is(DamageTypes.FALL)
        && !source.is(DamageTypes.FELL_OUT_OF_WORLD)
        && !source.is(DamageTypes.IN_WALL)
        && !com.pelnera.levelingsystem.neoforge1211.event.DamageSourceCompat.fire(source)
        && !id.contains("starv")
        && !id.contains("cactus")
        && !id.contains("berry")
        && !id.contains("poison")
        && !id.contains("wither")
        && !id.contains("drown")
        && !id.contains("fall")
        && !id.contains("void")
        && !id.contains("outofworld")
        && !id.contains("suffocat")
        && !id.contains("inwall")
        && !id.contains("burn")
        && !id.contains("fire")
        && !id.contains("lava")
        && !(source.is(DamageTypes.MAGIC) && AilmentDamageContext.isPoisonTick(player));
  }

  /**
   * Collects facts about the hit (attacker present, direct entity present, explosion,
   * self-inflicted, excluded ailment or void source) and leaves the eligibility decision to
   * DefensePassiveRules.
   */
  private static boolean isDirectAttack(ServerPlayer player, DamageSource source) {
    Entity attacker = source.getEntity();
    Entity direct = source.getDirectEntity();
    String id = id(source);
    boolean excluded =
        source.is(DamageTypes.STARVE)
            || source.is(DamageTypes.WITHER)
            || source.is(DamageTypes.FELL_OUT_OF_WORLD)
            || id.contains("poison")
            || id.contains("wither")
            || id.contains("starv")
            || id.contains("void")
            || id.contains("outofworld")
            || (source.is(DamageTypes.MAGIC) && AilmentDamageContext.isPoisonTick(player));
    return DefensePassiveRules.isLastBastionDamageEligible(
        attacker != null,
        direct != null,
        DamageSourceCompat.explosion(source),
        attacker == player || direct == player,
        excluded);
  }

  /**
   * Self-inflicted hits, and hits from an owned living attacker as judged by OwnedEntityDetector,
   * never build adaptation stacks.
   */
  private static DamageCategory adaptationCategory(ServerPlayer player, DamageSource source) {
    String id = id(source);
    Entity attacker = source.getEntity();
    Entity direct = source.getDirectEntity();
    if (attacker == player
        || direct == player
        || (attacker instanceof LivingEntity
            && OwnedEntityDetector.isOwned((LivingEntity) attacker))) {
      return null;
    }
    // Environmental and ailment sources are rejected. Exact id matches such as "onfire" and "lava"
    // drop burning without a source, while fire with a source can still be classified below.
    if (source.is(DamageTypes.STARVE)
        || source.is(DamageTypes.DROWN)
        || source.is(DamageTypes.CACTUS)
        || source.is(DamageTypes.SWEET_BERRY_BUSH)
        || source.is(DamageTypes.FALL)
        || source.is(DamageTypes.FELL_OUT_OF_WORLD)
        || source.is(DamageTypes.IN_WALL)
        || source.is(DamageTypes.WITHER)
        || id.contains("poison")
        || id.contains("wither")
        || id.contains("starv")
        || id.contains("drown")
        || id.contains("suffocat")
        || id.contains("inwall")
        || id.contains("cactus")
        || id.contains("berry")
        || id.contains("fall")
        || id.contains("void")
        || id.contains("outofworld")
        || id.equals("kill")
        || id.equals("onfire")
        || id.equals("infire")
        || id.equals("lava")
        || (source.is(DamageTypes.MAGIC) && AilmentDamageContext.isPoisonTick(player))) {
      return null;
    }
    // Fire with neither attacker nor direct entity is treated as environmental.
    if (DamageSourceCompat.fire(source) && attacker == null && direct == null) {
      return null;
    }
    // The checks run in order, so a source that is both projectile and fire counts as PROJECTILE.
    if (DamageSourceCompat.projectile(source)) {
      return DamageCategory.PROJECTILE;
    }
    if (DamageSourceCompat.explosion(source)) {
      return DamageCategory.EXPLOSION;
    }
    if (DamageSourceCompat.fire(source)) {
      return DamageCategory.FIRE;
    }
    if (DamageSourceCompat.magic(source)
        || id.contains("magic")
        || id.contains("spell")
        || id.contains("fang")) {
      return DamageCategory.MAGIC;
    }
    // An otherwise unclassified hit counts as MELEE only when it has an attacking entity.
    return attacker == null ? null : DamageCategory.MELEE;
  }

  /**
   * A passive's level counts only when four checks pass: passives are enabled globally, the player
   * enabled this one, the player level meets the configured requirement for that passive level,
   * and the effective defense aptitude rank meets DefensePassiveRules' requirement. Otherwise the
   * result is 0.
   */
  private static int activeLevel(PlayerProgressData data, String id) {
    if (!LevelingCommonConfig.PASSIVES_ENABLED.get()
        || !data.isAptitudePassiveEnabled(id)) {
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
    // The rank comes from the allocation after it is capped by the aptitude cap and the earned
    // entitlement, not from the raw allocation.
    AptitudeAllocation allocation =
        AptitudeAllocation.effective(
            data.getAllocation(),
            LevelingCommonConfig.aptitudeCap(),
            data.getEarnedEntitlement());
    return allocation.rank("solslevelingsystem:def")
            >= DefensePassiveRules.requiredAptitudeRank(id, level)
        ? level
        : 0;
  }

  /**
   * The id is lowercased with underscores and dots removed; for example, "outOfWorld" becomes
   * "outofworld" and "in_wall" becomes "inwall".
   */
  private static String id(DamageSource source) {
    return source
        .getMsgId()
        .toLowerCase(Locale.ROOT)
        .replace("_", "")
        .replace(".", "");
  }

  private static DefenseState state(ServerPlayer player) {
    return STATES.computeIfAbsent(player.getUUID(), ignored -> new DefenseState());
  }

  /**
   * A null player is ignored; the next state() call starts fresh state for a cleared player.
   */
  public static void clear(ServerPlayer player) {
    if (player != null) {
      STATES.remove(player.getUUID());
    }
  }

  /**
   * Guarded 쿨다운의 남은 시간을 반환한다.
   */
  public static long guardedCooldownRemainingMillis(
      ServerPlayer player, PlayerProgressData data, long now) {
    // A missing player, missing data, inactive guarded or no stored state all report 0, meaning no
    // cooldown is shown.
    if (player == null || data == null) {
      return 0L;
    }
    int level = activeLevel(data, "solslevelingsystem:def/guarded");
    if (level <= 0) {
      return 0L;
    }
    DefenseState state = STATES.get(player.getUUID());
    if (state == null) {
      return 0L;
    }
    // The recharge is worked out from the current level, so a level change also changes the
    // remaining time reported.
    long rechargeMillis = DefensePassiveRules.guardedRechargeSeconds(level) * 1_000L;
    return state.combat.guardedCooldownRemainingMillis(now, rechargeMillis);
  }

  /**
   * 적응의 면역 쿨다운 중 가장 긴 남은 시간을 반환한다.
   */
  public static long adaptationImmunityCooldownRemainingMillis(
      ServerPlayer player, long now) {
    // Unlike state(), STATES.get is used so a query never creates an entry.
    if (player == null) {
      return 0L;
    }
    DefenseState state = STATES.get(player.getUUID());
    return state == null ? 0L : state.combat.maxImmunityCooldownRemainingMillis(now);
  }

  /**
   * Constant names are passed to recordAdaptationDetailed as stack keys, so renaming a constant
   * changes which stored stacks it matches.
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
     * The combat state is created with the time the player's entry was first needed.
     */
    final DefenseCombatState combat = new DefenseCombatState(System.currentTimeMillis());
  }
}
