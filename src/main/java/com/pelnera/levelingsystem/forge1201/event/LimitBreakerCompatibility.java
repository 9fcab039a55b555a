/*
 * Sorts a target entity for the Limit Breaker gate using its registry id, class name, persistent
 * data and, when certain mods are loaded, its serialized capabilities. isDenied acts as a veto
 * built from tags, OwnedEntityDetector, the config deny list and name fragments. classify returns
 * BOSS, ELITE or null. It tries config whitelists, then built-in id sets, addon naming rules,
 * dragon stage, champion and affix markers, and finally a combat-based worthiness test. Each
 * reflective probe goes through invoke, so a missing or failing method reads as null instead of
 * throwing.
 */
package com.pelnera.levelingsystem.forge1201.event;

import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Optional-addon taxonomy for the Forge Limit Breaker gate. */
final class LimitBreakerCompatibility {
    /**
     * Full registry ids that classify reports as BOSS, checked only after both config whitelists.
     */
    private static final Set<String> BOSSES = immutable(
            "cataclysm:ender_golem", "cataclysm:ender_guardian", "cataclysm:netherite_monstrosity",
            "cataclysm:ignis", "cataclysm:ignited_revenant", "mineminenomi:buggy", "mineminenomi:kuro",
            "mineminenomi:don_krieg", "mineminenomi:arlong", "mineminenomi:mr0",
            "twilightforest:naga", "twilightforest:lich", "twilightforest:minoshroom", "twilightforest:hydra",
            "twilightforest:knight_phantom", "twilightforest:ur_ghast", "twilightforest:alpha_yeti",
            "twilightforest:snow_queen", "mowziesmobs:ferrous_wroughtnaut", "mowziesmobs:frostmaw",
            "mowziesmobs:barako", "iceandfire:hydra");
    /**
     * Full registry ids that classify reports as ELITE, checked after BOSSES, so an id in both
     * sets would be a boss.
     */
    private static final Set<String> ELITES = immutable(
            "cataclysm:nameless_sorcerer", "mineminenomi:marine_captain", "mineminenomi:marine_vice_admiral",
            "mineminenomi:pirate_captain", "mineminenomi:pirate_notorious_captain", "mineminenomi:bandit_captain",
            "mineminenomi:pacifista", "mineminenomi:swordsman_trainer", "mineminenomi:sniper_trainer",
            "mineminenomi:art_of_weather_trainer", "mineminenomi:doctor_trainer",
            "mineminenomi:brawler_trainer", "mineminenomi:black_leg_trainer", "mineminenomi:alvida",
            "mineminenomi:alvida2", "mineminenomi:cabaji", "mineminenomi:sham", "mineminenomi:buchi",
            "mineminenomi:jango", "mineminenomi:gin", "mineminenomi:pearl", "mineminenomi:chew",
            "mineminenomi:kuroobi", "mineminenomi:mr5", "mineminenomi:mr4", "mineminenomi:mr3",
            "mineminenomi:mr1", "mineminenomi:miss_valentine", "mineminenomi:miss_merry_christmas",
            "mineminenomi:higuma", "mineminenomi:legendary_master_dugong",
            "iceandfire:cyclops", "iceandfire:gorgon", "iceandfire:sea_serpent", "iceandfire:dread_lich",
            "mutantbeasts:mutant_zombie", "mutantbeasts:mutant_skeleton", "mutantbeasts:mutant_creeper",
            "mutantbeasts:mutant_enderman");
    /**
     * Compared against the id path only, and only for the three cart addon namespaces in classify.
     */
    private static final Set<String> CART_ELITE_NAMES = immutable(
            "marine_admiral", "pirate_commander", "pirate_emperor", "revolutionary_army_commander",
            "pacifista_mark_two", "smoker", "s_snake", "s_hawk", "s_bear", "s_shark", "sabo",
            "tashigi", "crocodile", "garp", "enel", "mihawk", "sea_king", "dragon_thirteen",
            "big_bananwani", "marine_captain", "marine_vice_admiral", "pirate_captain",
            "pirate_notorious_captain", "bandit_captain");
    /**
     * Matched as substrings of the path in any namespace, so "summoner" or "clone_trooper" is also
     * denied.
     */
    private static final Set<String> DENIED_NAMES = immutable(
            "quest_ram", "training_dummy", "dummy", "trader", "merchant", "civilian", "projectile",
            "satellite", "clone", "summon");

    private LimitBreakerCompatibility() {}

    /**
     * True means the target is excluded; a null target is treated as denied, not as an error.
     */
    static boolean isDenied(LivingEntity target) {
        if (target == null
                || target.m_6095_().m_204039_(LevelingTags.LIMIT_BREAKER_DENIED)
                || target.m_6095_().m_204039_(LevelingTags.TRAINING)
                || OwnedEntityDetector.isOwned(target)) {
            return true;
        }
        String id = id(target);
        // The config deny list needs the exact full id, unlike the substring match below.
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
     * Returns null when nothing marks the target as boss or elite; the first rule that matches
     * wins.
     */
    static LimitBreakerRules.TargetType classify(ServerPlayer owner, LivingEntity target) {
        String id = id(target);
        // Config whitelists come first, so they override the built-in sets: adding
        // "cataclysm:ignis" to the elite whitelist yields ELITE even though BOSSES lists it.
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

        String namespace = namespace(id);
        String path = path(id);
        // Name rules run first and class-name rules second; an entity in these namespaces that
        // matches neither falls through to the dragon and champion checks.
        if ("cartaddon".equals(namespace) || "carta_addon".equals(namespace) || "cartsaddon".equals(namespace)) {
            if (path.endsWith("_world_boss") || "whitebeard".equals(path)) {
                return LimitBreakerRules.TargetType.BOSS;
            }
            if (CART_ELITE_NAMES.contains(path) || path.endsWith("_trainer")) {
                return LimitBreakerRules.TargetType.ELITE;
            }
            String className = target.getClass().getName();
            if (className.contains("WorldBoss")) {
                return LimitBreakerRules.TargetType.BOSS;
            }
            if (className.contains("CartCaptain") || className.contains("CartCommander")
                    || className.contains("CartOfficer") || className.contains("FabledEntity")
                    || className.contains("InfamousEntity")) {
                return LimitBreakerRules.TargetType.ELITE;
            }
        }
        // An untamed dragon returns from here even when the result is null, so champion, affix and
        // worthiness checks never run for it. A tamed one falls through.
        if ("iceandfire".equals(namespace) && path.contains("dragon") && !isTamed(target)) {
            // A missing getDragonStage gives 0, so the dragon gets no type: stage 4 or more is
            // BOSS, 3 is ELITE, 0 to 2 is null.
            int stage = integerMethod(target, "getDragonStage", 0);
            return stage >= 4 ? LimitBreakerRules.TargetType.BOSS
                    : stage == 3 ? LimitBreakerRules.TargetType.ELITE : null;
        }
        if (championRank(target) > 0 || apotheosisAffix(target)) {
            return LimitBreakerRules.TargetType.ELITE;
        }
        return worthyModdedThreat(owner, target, namespace) ? LimitBreakerRules.TargetType.ELITE : null;
    }

    /**
     * Counts as ELITE only when the target is a non-vanilla Mob, strong enough by spawn origin,
     * engaged with this owner, and worth enough XP.
     */
    private static boolean worthyModdedThreat(ServerPlayer owner, LivingEntity target, String namespace) {
        if (owner == null || !(target instanceof Mob) || "minecraft".equals(namespace)) {
            return false;
        }
        // Custom NPCs skip the spawn-origin minimum but still need engagement and the XP
        // threshold.
        boolean customNpc = "customnpcs".equals(namespace)
                || target.getClass().getName().startsWith("noppes.npcs.entity.");
        if (!customNpc && CombatProgressionHandler.spawnOriginMultiplier(target)
                < LevelingCommonConfig.LIMIT_BREAKER_WORTHY_MINIMUM_ORIGIN.get()) {
            return false;
        }
        Mob mob = (Mob) target;
        // Engaged means the mob's m_5448_ is the owner itself, or the mob has harmed a player and
        // m_20280_ to the owner is at most 64 × 64 = 4096.
        boolean engaged = mob.m_5448_() == owner
                || (CombatProgressionHandler.hasHarmedPlayer(target)
                && owner.m_20280_(target) <= 64.0D * 64.0D);
        if (!engaged) {
            return false;
        }
        return CombatProgressionHandler.calculate(target).award
                >= LevelingCommonConfig.LIMIT_BREAKER_WORTHY_MINIMUM_XP.get();
    }

    private static boolean isTamed(LivingEntity target) {
        Object result = invoke(target, "isTame");
        // Only a Boolean true counts; a missing method or any other return type means not tamed.
        return result instanceof Boolean && (Boolean) result;
    }

    private static int championRank(LivingEntity target) {
        // A getRank() method only counts on classes whose name mentions "champion".
        int rank = integerMethod(target, "getRank", 0);
        if (rank > 0 && target.getClass().getName().toLowerCase().contains("champion")) {
            return rank;
        }
        // The first key found wins and negative ranks clamp to 0. A rank of 0 here ends the
        // search, so a later key or capability is never read.
        for (String key : Arrays.asList("champions:rank", "championRank", "champion_rank")) {
            if (target.getPersistentData().m_128425_(key, 3)) {
                return Math.max(0, target.getPersistentData().m_128451_(key));
            }
        }
        if (ModList.get().isLoaded("champions")) {
            // Serializes the whole entity to reach its ForgeCaps compound, and this only runs when
            // the champions mod is loaded.
            CompoundTag caps = target.serializeNBT().m_128469_("ForgeCaps");
            for (String key : caps.m_128431_()) {
                // Any capability whose key mentions "champion" in any case is searched for a rank
                // field.
                if (!key.toLowerCase().contains("champion")) {
                    continue;
                }
                CompoundTag value = caps.m_128469_(key);
                for (String rankKey : Arrays.asList("rank", "Rank", "championRank")) {
                    if (value.m_128425_(rankKey, 3)) {
                        return Math.max(0, value.m_128451_(rankKey));
                    }
                }
            }
        }
        return 0;
    }

    private static boolean apotheosisAffix(LivingEntity target) {
        // Mere presence of any of these keys counts, whatever the stored value.
        for (String key : Arrays.asList("apoth.boss", "apotheosis:boss", "affix_data")) {
            if (target.getPersistentData().m_128441_(key)) {
                return true;
            }
        }
        if (ModList.get().isLoaded("apotheosis")) {
            CompoundTag caps = target.serializeNBT().m_128469_("ForgeCaps");
            for (String key : caps.m_128431_()) {
                String lower = key.toLowerCase();
                // A matching capability counts only if its compound is not empty per m_128456_.
                if ((lower.contains("apoth") || lower.contains("affix"))
                        && !caps.m_128469_(key).m_128456_()) {
                    return true;
                }
            }
        }
        // The last fallback needs both an apotheosis class name and a non-null result from one of
        // the two getters.
        return target.getClass().getName().toLowerCase().contains("apotheosis")
                && (invoke(target, "getAffixes") != null || invoke(target, "getBossItem") != null);
    }

    private static int integerMethod(Object target, String name, int fallback) {
        Object value = invoke(target, name);
        // Non-integer numbers are truncated by intValue; a missing method, an exception or a
        // non-number return all give the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Only public zero-argument methods are found, including inherited ones. Any failure gives
     * null, so callers cannot tell a missing method from one that returns null.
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

    private static String id(LivingEntity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An entity type with no registry key gets an empty id, which matches no built-in set or
        // name rule.
        return key == null ? "" : key.toString();
    }

    private static String namespace(String id) {
        int split = id.indexOf(':');
        // An id without a colon has an empty namespace, while path below returns the whole id.
        return split < 0 ? "" : id.substring(0, split);
    }

    private static String path(String id) {
        int split = id.indexOf(':');
        return split < 0 ? id : id.substring(split + 1);
    }

    private static Set<String> immutable(String... values) {
        // Duplicate values collapse, and the returned set rejects changes.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
