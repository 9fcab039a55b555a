/*
 * Decides whether a living entity may count toward the limit breaker and, if so, whether it ranks
 * as a boss or an elite. isDenied rejects null, tagged, owned, config-denied and name-matched
 * entities. classify tries config whitelists, built-in id sets, per-namespace name and class-name
 * rules, reflective champion and affix markers, and finally a live-combat check, returning null
 * when nothing matches. Addon state is read only through public no-argument methods and saved NBT.
 */
package com.pelnera.levelingsystem.neoforge1211.event;

import com.pelnera.levelingsystem.core.passive.LimitBreakerRules;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.ModList;

/** Conservative compatibility classifier kept outside the core progression code. */
final class LimitBreakerCompatibility {
    /**
     * Full "namespace:path" ids matched exactly. The config whitelists are checked first, so an id
     * in the elite config list becomes ELITE even if it appears here.
     */
    private static final Set<String> BOSSES = immutable(
            "cataclysm:ender_golem", "cataclysm:ender_guardian", "cataclysm:netherite_monstrosity", "cataclysm:ignis", "cataclysm:ignited_revenant",
            "mineminenomi:buggy", "mineminenomi:kuro", "mineminenomi:don_krieg", "mineminenomi:arlong", "mineminenomi:mr0",
            "twilightforest:naga", "twilightforest:lich", "twilightforest:minoshroom", "twilightforest:hydra", "twilightforest:knight_phantom",
            "twilightforest:ur_ghast", "twilightforest:alpha_yeti", "twilightforest:snow_queen", "mowziesmobs:ferrous_wroughtnaut",
            "mowziesmobs:frostmaw", "mowziesmobs:barako", "iceandfire:hydra");
    private static final Set<String> ELITES = immutable(
            "cataclysm:nameless_sorcerer", "mineminenomi:marine_captain", "mineminenomi:marine_vice_admiral", "mineminenomi:pirate_captain",
            "mineminenomi:pirate_notorious_captain", "mineminenomi:bandit_captain", "mineminenomi:pacifista",
            "mineminenomi:swordsman_trainer", "mineminenomi:sniper_trainer", "mineminenomi:art_of_weather_trainer",
            "mineminenomi:doctor_trainer", "mineminenomi:brawler_trainer", "mineminenomi:black_leg_trainer",
            "mineminenomi:alvida", "mineminenomi:alvida2", "mineminenomi:cabaji",
            "mineminenomi:sham", "mineminenomi:buchi", "mineminenomi:jango",
            "mineminenomi:gin", "mineminenomi:pearl", "mineminenomi:chew",
            "mineminenomi:kuroobi", "mineminenomi:mr5", "mineminenomi:mr4",
            "mineminenomi:mr3", "mineminenomi:mr1", "mineminenomi:miss_valentine",
            "mineminenomi:miss_merry_christmas", "mineminenomi:higuma", "mineminenomi:legendary_master_dugong",
            "iceandfire:cyclops", "iceandfire:gorgon", "iceandfire:sea_serpent", "iceandfire:dread_lich",
            "mutantbeasts:mutant_zombie", "mutantbeasts:mutant_skeleton", "mutantbeasts:mutant_creeper",
            "mutantbeasts:mutant_enderman");
    /**
     * Bare paths without a namespace, consulted only for the three namespaces tested in classify.
     */
    private static final Set<String> CART_ELITE_NAMES = immutable(
            "marine_admiral", "pirate_commander", "pirate_emperor", "revolutionary_army_commander",
            "pacifista_mark_two", "smoker", "s_snake", "s_hawk", "s_bear", "s_shark", "sabo", "tashigi",
            "crocodile", "garp", "enel", "mihawk", "sea_king", "dragon_thirteen", "big_bananwani",
            "marine_captain", "marine_vice_admiral", "pirate_captain", "pirate_notorious_captain", "bandit_captain");
    /**
     * Matched as substrings of the path: "minecraft:wandering_trader" has path "wandering_trader",
     * which contains "trader" and is denied.
     */
    private static final Set<String> DENIED_NAMES = immutable(
            "quest_ram", "training_dummy", "dummy", "trader", "merchant", "civilian", "projectile",
            "satellite", "clone", "summon");

    private LimitBreakerCompatibility() {}

    /**
     * Returns true on the first matching rule, checking type tags and ownership before building
     * the id; a null target counts as denied.
     */
    static boolean isDenied(LivingEntity target) {
        if (target == null || target.getType().is(LevelingTags.LIMIT_BREAKER_DENIED) || target.getType().is(LevelingTags.TRAINING))
            return true;
        if (OwnedEntityDetector.isOwned(target))
            return true;
        String id = id(target);
        if (((List<?>) LevelingCommonConfig.LIMIT_BREAKER_DENY_LIST.get()).contains(id)) return true;
        String path = path(id);
        for (String denied : DENIED_NAMES) if (path.contains(denied)) return true;
        return false;
    }

    /**
     * Sources are tried in a fixed priority and the first match wins: config boss list, config
     * elite list, built-in sets, namespace rules, dragon stage, champion or affix markers, then
     * the combat check. The deny checks are not consulted here.
     */
    static LimitBreakerRules.TargetType classify(ServerPlayer owner, LivingEntity target) {
        String id = id(target);
        if (((List<?>) LevelingCommonConfig.LIMIT_BREAKER_BOSS_WHITELIST.get()).contains(id))
            return LimitBreakerRules.TargetType.BOSS;
        if (((List<?>) LevelingCommonConfig.LIMIT_BREAKER_ELITE_WHITELIST.get()).contains(id))
            return LimitBreakerRules.TargetType.ELITE;
        if (BOSSES.contains(id)) return LimitBreakerRules.TargetType.BOSS;
        if (ELITES.contains(id)) return LimitBreakerRules.TargetType.ELITE;
        // An empty id, from an unregistered type, gives an empty namespace and path, so none of
        // the namespace branches below match.
        String namespace = namespace(id), path = path(id);

        if ("cartaddon".equals(namespace) || "carta_addon".equals(namespace) || "cartsaddon".equals(namespace)) {
            if (path.endsWith("_world_boss") || "whitebeard".equals(path)) return LimitBreakerRules.TargetType.BOSS;
            if (CART_ELITE_NAMES.contains(path) || path.endsWith("_trainer"))
                return LimitBreakerRules.TargetType.ELITE;
            // Class-name markers are a fallback for unlisted paths. If they fail too, control
            // falls through to the generic checks below.
            String cls = target.getClass().getName();
            if (cls.contains("WorldBoss")) return LimitBreakerRules.TargetType.BOSS;
            if (cls.contains("CartCaptain") || cls.contains("CartCommander") || cls.contains("CartOfficer")
                    || cls.contains("FabledEntity") || cls.contains("InfamousEntity"))
                return LimitBreakerRules.TargetType.ELITE;
        }
        // Tamed dragons skip this branch and go on to the champion, affix and combat checks.
        if ("iceandfire".equals(namespace) && path.contains("dragon") && !isTamed(target)) {
            int stage = integerMethod(target, "getDragonStage", 0);
            // Stage 4 or higher gives BOSS and exactly 3 gives ELITE. Lower stages, including the
            // fallback 0 when the method is missing, return null here, so untamed dragons never
            // reach the later checks.
            return stage >= 4 ? LimitBreakerRules.TargetType.BOSS : stage == 3 ? LimitBreakerRules.TargetType.ELITE : null;
        }
        if (championRank(target) > 0 || apotheosisAffix(target)) return LimitBreakerRules.TargetType.ELITE;

        return worthyModdedThreat(owner, target, namespace) ? LimitBreakerRules.TargetType.ELITE : null;
    }

    /** Accept uncatalogued mobs only through objective engagement and risk-scaled progression. */
    private static boolean worthyModdedThreat(ServerPlayer owner, LivingEntity target, String namespace) {
        if (owner == null || !(target instanceof Mob) || "minecraft".equals(namespace)) return false;
        boolean customNpc = "customnpcs".equals(namespace) || target.getClass().getName().startsWith("noppes.npcs.entity.");
        // Custom NPCs, recognised by namespace or class package, skip the spawn-origin minimum;
        // every other mob must meet it.
        if (!customNpc && CombatProgressionHandler.spawnOriginMultiplier(target) < LevelingCommonConfig.LIMIT_BREAKER_WORTHY_MINIMUM_ORIGIN.get())
            return false;
        Mob mob = (Mob) target;
        // A mob targeting the owner counts at any range. A mob that has harmed a player counts
        // only within 64 blocks, a squared distance of 4096.
        boolean engaged = mob.getTarget() == owner || (CombatProgressionHandler.hasHarmedPlayer(target) && owner.distanceToSqr(target) <= 64D * 64D);
        if (!engaged) return false;
        return CombatProgressionHandler.calculate(target).award >= LevelingCommonConfig.LIMIT_BREAKER_WORTHY_MINIMUM_XP.get();
    }

    private static boolean isTamed(LivingEntity target) {
        // A missing method, a failed call or a non-Boolean result counts as untamed.
        Object value = invoke(target, "isTame");
        return value instanceof Boolean tamed && tamed;
    }

    /**
     * Returns the first rank found, trying three sources in order: getRank on a class whose name
     * contains "champion", integer persistent-data keys, then integer rank keys inside attachment
     * compounds whose key contains "champion". Negative stored ranks clamp to 0, and 0 means no
     * rank.
     */
    private static int championRank(LivingEntity target) {
        int direct = integerMethod(target, "getRank", 0);
        if (direct > 0 && target.getClass().getName().toLowerCase().contains("champion")) {
            return direct;
        }
        for (String key : java.util.Arrays.asList("champions:rank", "championRank", "champion_rank")) {
            // Only integer-typed entries match; keys stored as another tag type are ignored.
            if (target.getPersistentData().contains(key, Tag.TAG_INT))
                return Math.max(0, target.getPersistentData().getInt(key));
        }
        if (ModList.get().isLoaded("champions")) {
            CompoundTag attachments = attachmentData(target);
            for (String outerKey : attachments.getAllKeys()) {
                if (!outerKey.toLowerCase().contains("champion"))
                    continue;
                CompoundTag inner = attachments.getCompound(outerKey);
                for (String rankKey : java.util.Arrays.asList("rank", "Rank", "championRank")) {
                    if (inner.contains(rankKey, Tag.TAG_INT)) {
                        return Math.max(0, inner.getInt(rankKey));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * An entity counts as affixed if any of these holds: any of three persistent-data keys of any
     * tag type, a non-empty attachment compound whose key contains "apoth" or "affix", or a class
     * name with the checked marker plus a non-null getAffixes or getBossItem result.
     */
    private static boolean apotheosisAffix(LivingEntity target) {
        for (String key : java.util.Arrays.asList("apoth.boss", "apotheosis:boss", "affix_data")) {
            if (target.getPersistentData().contains(key)) return true;
        }
        if (ModList.get().isLoaded("apotheosis")) {
            CompoundTag attachments = attachmentData(target);
            for (String key : attachments.getAllKeys()) {
                String lowered = key.toLowerCase();
                if ((lowered.contains("apoth") || lowered.contains("affix")) && !attachments.getCompound(key).isEmpty())
                    return true;
            }
        }
        return target.getClass().getName().toLowerCase().contains("apotheosis")
                && (invoke(target, "getAffixes") != null || invoke(target, "getBossItem") != null);
    }

    /**
     * Null or non-numeric results, including reflective failures, yield the fallback. Wider
     * numbers are narrowed with intValue.
     */
    private static int integerMethod(Object target, String method, int fallback) {
        Object result = invoke(target, method);
        return result instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Serialises the whole entity to reach its attachments. getCompound returns an empty tag when
     * the key is absent, so callers can iterate without null checks.
     */
    private static CompoundTag attachmentData(LivingEntity target) {
        CompoundTag wrapper = target.saveWithoutId(new CompoundTag());
        return wrapper.getCompound("neoforge:attachments");
    }

    /**
     * getMethod finds only public methods, including inherited ones. Any lookup or invocation
     * failure, even one thrown by the method itself, returns null, so null also means "failed".
     */
    private static Object invoke(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static String id(LivingEntity entity) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key == null ? "" : key.toString();
    }

    /**
     * For "a:b" returns "a"; without a colon returns "".
     */
    private static String namespace(String id) {
        int split = id.indexOf(':');
        return split < 0 ? "" : id.substring(0, split);
    }

    /**
     * For "a:b" returns "b"; without a colon returns the whole id.
     */
    private static String path(String id) {
        int split = id.indexOf(':');
        return split < 0 ? id : id.substring(split + 1);
    }

    private static Set<String> immutable(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
