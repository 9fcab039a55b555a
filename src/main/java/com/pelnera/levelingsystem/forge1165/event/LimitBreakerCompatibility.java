/*
 * Decides whether a living entity may be a limit breaker target and, if so, whether it counts as a
 * boss or an elite. isDenied rejects null, tagged, owned, config-denied or name-matched entities.
 * classify tries, in order, the config whitelists, the built-in id sets, name and class-name rules
 * for the cart addon namespaces, dragon stage, champion and affix markers, and finally a
 * combat-based worthiness test, returning null when nothing matches. Details from other mods are
 * read by reflective method name and from persistent and serialized capability NBT, so none of
 * their classes are referenced directly.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.ModList;

/** Limit breaker target filtering and boss/elite classification, including modded entities. */
final class LimitBreakerCompatibility {
    /**
     * Full registry ids, as namespace:path, that classify maps to BOSS once the config whitelists
     * have been checked; matching is exact, not by substring.
     */
    private static final Set<String> BOSSES = immutable(
            "cataclysm:ender_golem", "cataclysm:ender_guardian",
            "cataclysm:netherite_monstrosity", "cataclysm:ignis",
            "cataclysm:ignited_revenant", "mineminenomi:buggy",
            "mineminenomi:kuro", "mineminenomi:don_krieg",
            "mineminenomi:arlong", "mineminenomi:mr0",
            "twilightforest:naga", "twilightforest:lich",
            "twilightforest:minoshroom", "twilightforest:hydra",
            "twilightforest:knight_phantom", "twilightforest:ur_ghast",
            "twilightforest:alpha_yeti", "twilightforest:snow_queen",
            "mowziesmobs:ferrous_wroughtnaut", "mowziesmobs:frostmaw",
            "mowziesmobs:barako", "iceandfire:hydra");
    /**
     * Exact registry ids that classify maps to ELITE; this set is consulted only after BOSSES, so
     * an id listed in both would come out as a boss.
     */
    private static final Set<String> ELITES = immutable(
            "cataclysm:nameless_sorcerer",
            "mineminenomi:marine_captain",
            "mineminenomi:marine_vice_admiral",
            "mineminenomi:pirate_captain",
            "mineminenomi:pirate_notorious_captain",
            "mineminenomi:bandit_captain", "mineminenomi:pacifista",
            "mineminenomi:swordsman_trainer",
            "mineminenomi:sniper_trainer",
            "mineminenomi:art_of_weather_trainer",
            "mineminenomi:doctor_trainer",
            "mineminenomi:brawler_trainer",
            "mineminenomi:black_leg_trainer", "mineminenomi:alvida",
            "mineminenomi:alvida2", "mineminenomi:cabaji",
            "mineminenomi:sham", "mineminenomi:buchi",
            "mineminenomi:jango", "mineminenomi:gin",
            "mineminenomi:pearl", "mineminenomi:chew",
            "mineminenomi:kuroobi", "mineminenomi:mr5",
            "mineminenomi:mr4", "mineminenomi:mr3",
            "mineminenomi:mr1", "mineminenomi:miss_valentine",
            "mineminenomi:miss_merry_christmas", "mineminenomi:higuma",
            "mineminenomi:legendary_master_dugong",
            "iceandfire:cyclops", "iceandfire:gorgon",
            "iceandfire:sea_serpent", "iceandfire:dread_lich",
            "mutantbeasts:mutant_zombie",
            "mutantbeasts:mutant_skeleton",
            "mutantbeasts:mutant_creeper",
            "mutantbeasts:mutant_enderman");
    /**
     * Path parts, without namespace, that count as ELITE only when the namespace is one of the
     * three cart addon spellings; e.g. cartaddon:garp is elite here, while mineminenomi:garp is
     * not matched by this set.
     */
    private static final Set<String> CART_ELITE_NAMES = immutable(
            "marine_admiral", "pirate_commander", "pirate_emperor",
            "revolutionary_army_commander", "pacifista_mark_two",
            "smoker", "s_snake", "s_hawk", "s_bear", "s_shark",
            "sabo", "tashigi", "crocodile", "garp", "enel", "mihawk",
            "sea_king", "dragon_thirteen", "big_bananwani",
            "marine_captain", "marine_vice_admiral",
            "pirate_captain", "pirate_notorious_captain",
            "bandit_captain");
    /**
     * Substrings tested against the path part of the id in isDenied, so any path containing one is
     * denied, e.g. a path of armored_dummy_knight contains dummy and clone_trooper contains clone.
     */
    private static final Set<String> DENIED_NAMES = immutable(
            "quest_ram", "training_dummy", "dummy", "trader",
            "merchant", "civilian", "projectile", "satellite",
            "clone", "summon");

    private LimitBreakerCompatibility() {
    }

    /**
     * Returns true for a null target, for types matching either LevelingTags.LIMIT_BREAKER_DENIED
     * or LevelingTags.TRAINING, for entities OwnedEntityDetector reports as owned, for ids on the
     * configured deny list, and for paths containing any DENIED_NAMES entry; the first hit ends
     * the checks.
     */
    static boolean isDenied(LivingEntity target) {
        if (target == null
                || target.func_200600_R().func_220341_a(
                        LevelingTags.LIMIT_BREAKER_DENIED)
                || target.func_200600_R().func_220341_a(
                        LevelingTags.TRAINING) || OwnedEntityDetector.isOwned(target)) {
            return true;
        }
        // An entity without a registry name gets an empty id, whose path is also empty, so the
        // DENIED_NAMES loop cannot match it.
        String id = id(target);
        if (LevelingCommonConfig.LIMIT_BREAKER_DENY_LIST.get().contains(id)) {
            return true;
        }
        String path = path(id);
        for (String denied : DENIED_NAMES) {
            if (path.contains(denied)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns BOSS, ELITE or null for no special rank; the first matching rule wins, so the config
     * whitelists override the built-in sets, and the boss whitelist is read before the elite one,
     * making an id listed in both a BOSS.
     */
    static LimitBreakerRules.TargetType classify(
            ServerPlayerEntity owner, LivingEntity target) {
        String id = id(target);
        if (LevelingCommonConfig.LIMIT_BREAKER_BOSS_WHITELIST.get().contains(id)) {
            return LimitBreakerRules.TargetType.BOSS;
        }
        if (LevelingCommonConfig.LIMIT_BREAKER_ELITE_WHITELIST.get().contains(id)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        if (BOSSES.contains(id)) {
            return LimitBreakerRules.TargetType.BOSS;
        }
        if (ELITES.contains(id)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        // With no colon in the id, namespace is empty and path is the whole id.
        String namespace = namespace(id);
        String path = path(id);
        // Within the cart addon namespaces, boss names win over elite names, and the runtime
        // class-name checks are reached only when neither name rule fits.
        if ("cartaddon".equals(namespace)
                || "carta_addon".equals(namespace)
                || "cartsaddon".equals(namespace)) {
            if (path.endsWith("_world_boss")
                    || "whitebeard".equals(path)) {
                return LimitBreakerRules.TargetType.BOSS;
            }
            if (CART_ELITE_NAMES.contains(path)
                    || path.endsWith("_trainer")) {
                return LimitBreakerRules.TargetType.ELITE;
            }
            String className = target.getClass().getName();
            if (className.contains("WorldBoss")) {
                return LimitBreakerRules.TargetType.BOSS;
            }
            if (className.contains("CartCaptain")
                    || className.contains("CartCommander")
                    || className.contains("CartOfficer")
                    || className.contains("FabledEntity")
                    || className.contains("InfamousEntity")) {
                return LimitBreakerRules.TargetType.ELITE;
            }
        }
        // Untamed iceandfire dragons are ranked by the reflective getDragonStage value: 4 or
        // higher is BOSS, 3 is ELITE, and anything lower, including the fallback 0 when the method
        // is missing, returns null at once without trying the champion, affix or worthiness
        // checks.
        if ("iceandfire".equals(namespace) && path.contains("dragon")
                && !isTamed(target)) {
            int stage = integerMethod(target, "getDragonStage", 0);
            return stage >= 4 ? LimitBreakerRules.TargetType.BOSS
                    : stage == 3 ? LimitBreakerRules.TargetType.ELITE
                            : null;
        }
        if (championRank(target) > 0 || apotheosisAffix(target)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        if (worthyModdedThreat(owner, target, namespace)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        return null;
    }

    /**
     * Final ELITE rule for modded mobs: it needs an owner, a MobEntity target outside the
     * minecraft namespace, a spawn origin multiplier at or above the configured minimum (skipped
     * for custom NPCs), engagement with the owner, and a combat XP award at or above the
     * configured minimum.
     */
    private static boolean worthyModdedThreat(
            ServerPlayerEntity owner, LivingEntity target,
            String namespace) {
        if (owner == null || !(target instanceof MobEntity)
                || "minecraft".equals(namespace)) {
            return false;
        }
        // Custom NPCs are recognized either by namespace or by the package of their runtime class.
        boolean customNpc = "customnpcs".equals(namespace)
                || target.getClass().getName().startsWith(
                        "noppes.npcs.entity.");
        if (!customNpc && CombatProgressionHandler.spawnOriginMultiplier(
                target) < LevelingCommonConfig
                        .LIMIT_BREAKER_WORTHY_MINIMUM_ORIGIN.get()) {
            return false;
        }
        MobEntity mob = (MobEntity) target;
        // Because && binds tighter than ||, the mob is engaged if func_70638_az returns this
        // owner, or if hasHarmedPlayer is true and func_70068_e gives at most 4096.0 (64 squared);
        // e.g. a mob that has harmed a player and measures 3000.0 qualifies while targeting
        // someone else.
        boolean engaged = mob.func_70638_az() == owner
                || CombatProgressionHandler.hasHarmedPlayer(target)
                        && owner.func_70068_e(target) <= 64.0D * 64.0D;
        if (!engaged) {
            return false;
        }
        // The XP award is computed only after every other check has passed; reaching the threshold
        // exactly is enough.
        return CombatProgressionHandler.calculate(target).award
                >= LevelingCommonConfig
                        .LIMIT_BREAKER_WORTHY_MINIMUM_XP.get();
    }

    /**
     * A missing method, a failed call or a non-Boolean result all count as not tamed, so such
     * dragons stay eligible.
     */
    private static boolean isTamed(LivingEntity target) {
        Object result = invoke(target, "isTame");
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * A reflective getRank value is used only when positive and the class name contains champion
     * in any case; otherwise the persistent-data keys are tried in order and the first present one
     * is returned, clamped to at least 0, even when that is 0; then, with champions loaded,
     * ForgeCaps compounds whose key mentions champion.
     */
    private static int championRank(LivingEntity target) {
        int rank = integerMethod(target, "getRank", 0);
        if (rank > 0 && target.getClass().getName().toLowerCase()
                .contains("champion")) {
            return rank;
        }
        for (String key : Arrays.asList("champions:rank",
                "championRank", "champion_rank")) {
            if (target.getPersistentData().func_150297_b(key, 3)) {
                return Math.max(0,
                        target.getPersistentData().func_74762_e(key));
            }
        }
        if (ModList.get().isLoaded("champions")) {
            // serializeNBT builds an NBT copy of the whole entity, so this scan is reached only
            // after the persistent-data lookup finds nothing.
            CompoundNBT caps = target.serializeNBT()
                    .func_74775_l("ForgeCaps");
            for (String key : caps.func_150296_c()) {
                if (!key.toLowerCase().contains("champion")) {
                    continue;
                }
                CompoundNBT value = caps.func_74775_l(key);
                for (String rankKey : Arrays.asList("rank", "Rank",
                        "championRank")) {
                    if (value.func_150297_b(rankKey, 3)) {
                        return Math.max(0, value.func_74762_e(rankKey));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True when any of three persistent-data keys exists, whatever its value; otherwise, with
     * apotheosis loaded, when a ForgeCaps entry whose key mentions apoth or affix is a non-empty
     * compound; lastly when the class name mentions apotheosis and getAffixes or getBossItem
     * returns non-null.
     */
    private static boolean apotheosisAffix(LivingEntity target) {
        for (String key : Arrays.asList("apoth.boss",
                "apotheosis:boss", "affix_data")) {
            if (target.getPersistentData().func_74764_b(key)) {
                return true;
            }
        }
        if (ModList.get().isLoaded("apotheosis")) {
            CompoundNBT caps = target.serializeNBT()
                    .func_74775_l("ForgeCaps");
            for (String key : caps.func_150296_c()) {
                String lower = key.toLowerCase();
                if (!lower.contains("apoth")
                        && !lower.contains("affix")) {
                    continue;
                }
                if (!caps.func_74775_l(key).isEmpty()) {
                    return true;
                }
            }
        }
        return target.getClass().getName().toLowerCase().contains("apotheosis")
                && (invoke(target, "getAffixes") != null
                        || invoke(target, "getBossItem") != null);
    }

    /**
     * Narrows any Number result with intValue, so a long or double is truncated; a missing method,
     * a failure, null or a non-number gives the fallback.
     */
    private static int integerMethod(
            Object target, String name, int fallback) {
        Object value = invoke(target, name);
        return value instanceof Number ? ((Number) value).intValue()
                : fallback;
    }

    /**
     * getMethod finds only public no-argument methods, inherited ones included; any lookup or
     * invocation failure, including an exception thrown by the method itself, yields null, which
     * callers cannot tell apart from a real null return.
     */
    private static Object invoke(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Builds the id from the registry name of the func_200600_R result, formatted as
     * namespace:path, or empty when there is none.
     */
    private static String id(LivingEntity entity) {
        ResourceLocation key = entity.func_200600_R()
                .getRegistryName();
        return key == null ? "" : key.toString();
    }

    private static String namespace(String id) {
        int split = id.indexOf(':');
        return split < 0 ? "" : id.substring(0, split);
    }

    private static String path(String id) {
        int split = id.indexOf(':');
        return split < 0 ? id : id.substring(split + 1);
    }

    /**
     * Duplicates collapse in the HashSet, and the read-only wrapper makes any later add throw.
     */
    private static Set<String> immutable(String... values) {
        return Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(values)));
    }
}
