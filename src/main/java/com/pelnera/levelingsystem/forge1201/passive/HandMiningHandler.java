/*
 * Lets a player with an empty main hand harvest and mine tagged ore and stone blocks. It grants
 * the harvest check and raises break speed by the highest ore-breaker passive tier the player has
 * unlocked. A break event stores a PendingBreak keyed by dimension and packed position. In that
 * same tick lootContextTool may hand the loot roll a substitute tool. At tick end serverTick
 * confirms the block changed and the mined statistic rose, then consumes placed-block records and
 * awards hand-mining mastery experience. Piston Pre and Post events are paired so
 * PlacedBlockTracker can move placed markers with pushed blocks. Both static maps are guarded by
 * synchronizing on themselves.
 */
package com.pelnera.levelingsystem.forge1201.passive;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.HandMiningRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Bare-hand harvesting, mining speed and hand-mining mastery experience. */
public final class HandMiningHandler {
    /**
     * COMMON, GEMS and ANCIENT give ore tiers 1, 2 and 3; STONE counts as tier 1 for hand mining
     * only and never as an ore tier.
     */
    private static final TagKey<Block> COMMON = tag("str_ore_breaker_i");
    private static final TagKey<Block> GEMS = tag("str_ore_breaker_ii");
    private static final TagKey<Block> ANCIENT = tag("str_ancient_breaker");
    private static final TagKey<Block> STONE = tag("str_stone_breaker");
    /**
     * Both maps are LinkedHashMaps, so the size caps evict the oldest insertion first; breaks not
     * resolved within MAX_PENDING_AGE_TICKS ticks are dropped in serverTick.
     */
    private static final int MAX_PENDING_BREAKS = 4096;
    private static final int MAX_PENDING_PISTONS = 1024;
    private static final int MAX_PENDING_AGE_TICKS = 5;
    /**
     * Break keys are dimension id plus packed position; piston keys append the direction and the
     * extend flag.
     */
    private static final Map<String, PendingBreak> PENDING_BREAKS = new LinkedHashMap<>();
    private static final Map<String, PendingPiston> PENDING_PISTONS = new LinkedHashMap<>();

    private static TagKey<Block> tag(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("solslevelingsystem", path));
    }

    private HandMiningHandler() {}

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        // Only blocks with an ore tier are recorded, so placing plain stone never enters the
        // placed-block ledger.
        if (event.getEntity() != null && event.getLevel() instanceof ServerLevel && oreTier(event.getPlacedBlock()) > 0) {
            PlacedBlockTracker.get((ServerLevel) event.getLevel()).record((ServerLevel) event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void harvest(PlayerEvent.HarvestCheck event) {
        // Runs only for server players with an empty main hand and both config switches on; it can
        // only grant harvesting, never revoke it.
        if (!(event.getEntity() instanceof ServerPlayer) || !event.getEntity().m_21205_().m_41619_()
                || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (unlockedTier(player, event.getTargetBlock()) > 0) event.setCanHarvest(true);
    }

    @SubscribeEvent
    public static void speed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !event.getEntity().m_21205_().m_41619_()
                || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        int tier = unlockedTier(player, event.getState());
        if (tier <= 0) return;
        int cap = LevelingCommonConfig.masteryCap();
        // Resolves to false when the player has no leveling data.
        boolean titan = LevelingService.INSTANCE.data(player).map(data -> PassiveCatalog.isActive(data,
                "solslevelingsystem:str/titan_hands", cap, LevelingCommonConfig.PASSIVES_ENABLED.get())).orElse(false);
        // Compute the target speed from the block hardness; the higher of it and the current speed wins.
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        // Without a position from the event, hardness is read at a fixed constant position
        // instead.
        BlockPos targetPos = event.getPosition().orElse(BlockPos.f_121853_);
        // The hardness is read from the level at the target position.
        float targetHardness = event.getState().m_60800_(player.m_9236_(), targetPos);
        float targetSpeed = HandMiningRules.targetDestroySpeed(
                tier, titan, targetHardness, Math.max(0.0f, event.getOriginalSpeed()), balance);
        event.setNewSpeed(Math.max(event.getNewSpeed(), targetSpeed));
    }

    /**
     * LOWEST priority lets every other handler cancel first, and canceled breaks are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer)
                || !(event.getLevel() instanceof ServerLevel)) return;
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        ServerLevel world = (ServerLevel) event.getLevel();
        synchronized (PENDING_BREAKS) {
            // Any older record for this position is dropped before the checks below, so an early
            // return cannot leave a stale entry for lootContextTool or serverTick to act on.
            PENDING_BREAKS.remove(key(world, event.getPos()));
        }
        BlockState state = event.getState();
        // The event's state must still be in the level, compared by identity first and then by
        // equality; otherwise nothing is tracked.
        if (world.m_8055_(event.getPos()) != state && !world.m_8055_(event.getPos()).equals(state)) return;
        PlacedBlockTracker tracker = PlacedBlockTracker.get(world);
        boolean placed = tracker.isPlaced(world, event.getPos());
        // A break counts as a hand attempt only with both config switches on, several player-state
        // checks passing and an empty main hand.
        boolean eligibleHandAttempt = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && LevelingCommonConfig.HAND_MINING_ENABLED.get()
                && !player.m_7500_()
                && !player.m_5833_()
                && player.m_36326_()
                && player.m_21205_().m_41619_();
        int tier = eligibleHandAttempt ? unlockedTier(player, state) : 0;
        boolean masteryExperienceEligible = oreTier(state) > 0;
        // Placed blocks are tracked even when broken with a tool or with no unlocked tier, so
        // serverTick can still consume their ledger entry.
        if (!placed && tier <= 0) return;
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        String id = blockId == null ? "minecraft:unknown" : blockId.toString();
        MinecraftServer server = world.m_7654_();
        // minedStatBefore is the player's mined count for this block right now; serverTick
        // compares against it to confirm the break went through normal mining.
        PendingBreak pending = new PendingBreak(server, world, event.getPos().m_7949_(), state,
                player.m_20148_(), id, placed, tier, masteryExperienceEligible, server.m_129921_(),
                player.m_8951_().m_13015_(Stats.f_12949_.m_12902_(state.m_60734_())));
        synchronized (PENDING_BREAKS) {
            PENDING_BREAKS.put(key(world, event.getPos()), pending);
            // Example: at 4096 entries, inserting a 4097th new key removes the single oldest
            // entry.
            while (PENDING_BREAKS.size() > MAX_PENDING_BREAKS) {
                Iterator<Map.Entry<String, PendingBreak>> iterator = PENDING_BREAKS.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pistonPre(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // Only a structure helper that reports success is recorded; otherwise the Post event finds
        // no entry.
        if (helper == null || !helper.m_60422_()) return;
        ServerLevel world = (ServerLevel) event.getLevel();
        // On retraction blocks travel opposite the event direction, so the direction is flipped to
        // match their real movement.
        Direction moveDirection = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().m_122424_();
        // The helper's moved and destroyed position lists are copied into new lists for use in
        // Post.
        PendingPiston pending = new PendingPiston(world, new ArrayList<>(helper.m_60436_()),
                new ArrayList<>(helper.m_60437_()), moveDirection);
        synchronized (PENDING_PISTONS) {
            PENDING_PISTONS.put(pistonKey(event), pending);
            while (PENDING_PISTONS.size() > MAX_PENDING_PISTONS) {
                Iterator<String> iterator = PENDING_PISTONS.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void pistonPost(PistonEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        PendingPiston pending;
        synchronized (PENDING_PISTONS) {
            // Pre and Post must build the same key from level, position, direction and extend
            // flag, and the entry is removed here so each Pre is applied at most once.
            pending = PENDING_PISTONS.remove(pistonKey(event));
        }
        // The recorded level must be the very level of the Post event before markers are moved.
        if (pending == null || pending.world != event.getLevel()) return;
        PlacedBlockTracker.get(pending.world)
                .movePlaced(pending.world, pending.movedSources, pending.destroyedSources, pending.moveDirection);
    }

    /**
     * Returns original unchanged unless the player holds nothing, the original tool is empty, both
     * config switches are on and a matching pending break exists. That break must belong to this
     * player, be from this server and this tick, match the broken state, be unused and have tier
     * above zero.
     */
    public static ItemStack lootContextTool(ServerPlayer player, BlockPos pos, BlockState brokenState, ItemStack original) {
        if (player == null || pos == null || brokenState == null || original == null || !original.m_41619_()
                || !player.m_21205_().m_41619_() || !(player.m_9236_() instanceof ServerLevel)
                || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) return original;
        ServerLevel world = (ServerLevel) player.m_9236_();
        synchronized (PENDING_BREAKS) {
            PendingBreak pending = PENDING_BREAKS.get(key(world, pos));
            if (pending == null || pending.playerId == null || !pending.playerId.equals(player.m_20148_())
                    || pending.server != world.m_7654_() || pending.createdTick != world.m_7654_().m_129921_()
                    || !pending.originalState.equals(brokenState) || pending.lootContextUsed || pending.tier <= 0) {
                return original;
            }
            // Each pending break of the current tick supplies the loot tool only once.
            pending.lootContextUsed = true;
            // Tier 1 gets one fixed item and tiers 2 and 3 share another.
            return new ItemStack(pending.tier == 1 ? Items.f_42385_ : Items.f_42390_);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase resolves breaks, after the tick's break and loot handling has run.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server both maps are emptied so nothing carries over.
        if (server == null) {
            synchronized (PENDING_BREAKS) {
                PENDING_BREAKS.clear();
            }
            synchronized (PENDING_PISTONS) {
                PENDING_PISTONS.clear();
            }
            return;
        }
        int tick = server.m_129921_();
        synchronized (PENDING_BREAKS) {
            Iterator<PendingBreak> iterator = PENDING_BREAKS.values().iterator();
            while (iterator.hasNext()) {
                PendingBreak pending = iterator.next();
                int age = tick - pending.createdTick;
                // Example: created at tick 100, at tick 106 the age is 6, above 5, so the entry is
                // dropped; a negative age or a different server also drops it.
                if (pending.server != server || age < 0 || age > MAX_PENDING_AGE_TICKS) {
                    iterator.remove();
                    continue;
                }
                // While the block still shows its original state the break is not finished, and
                // the entry waits until the age limit.
                if (pending.world.m_8055_(pending.pos).equals(pending.originalState)) continue;
                iterator.remove();
                PlacedBlockTracker tracker = PlacedBlockTracker.get(pending.world);
                // The placed mark is consumed once the block changes, whatever the tier.
                if (pending.placed) tracker.consumePlaced(pending.world, pending.pos);
                if (pending.tier <= 0) continue;
                ServerPlayer player = server.m_6846_().m_11259_(pending.playerId);
                // Nothing is awarded if the player is offline or now in another level.
                if (player == null || player.m_9236_() != pending.world) continue;
                // The mined statistic must have risen since the break event, or no experience is
                // awarded and no activity is marked.
                boolean incremented = player.m_8951_()
                        .m_13015_(Stats.f_12949_.m_12902_(pending.originalState.m_60734_()))
                        > pending.minedStatBefore;
                if (!incremented) continue;
                // Experience needs an ore-tier block that was not placed, plus a credit from the
                // player's per-block hourly cap; each award is 1 tenth of mastery experience.
                if (pending.masteryExperienceEligible && !pending.placed) {
                    LevelingService.INSTANCE.data(player).ifPresent(data -> {
                        if (data.consumeMiningExperienceCredit(pending.blockId, System.currentTimeMillis(),
                                LevelingCommonConfig.handMiningExperienceHourlyCapTenths())) {
                            LevelingService.INSTANCE.awardMasteryExperienceTenths(
                                    player, "solslevelingsystem:str", 1L, "solslevelingsystem:mastery/str/hand_mining");
                        }
                    });
                }
                // Activity is marked for every validated hand break, even when no experience was granted.
                LevelingService.INSTANCE.markActivity(player);
            }
        }
        // Piston entries live only within one tick, since Post is expected in the same tick as its
        // Pre.
        synchronized (PENDING_PISTONS) {
            PENDING_PISTONS.clear();
        }
    }

    /**
     * Maps tag tier 1, 2 or 3 to its ore-breaker passive and returns the tier only when that
     * passive is active, else 0, including when the player has no data.
     */
    private static int unlockedTier(ServerPlayer player, BlockState state) {
        int tier = tagTier(state);
        if (tier == 0) return 0;
        int cap = LevelingCommonConfig.masteryCap();
        String passiveId = tier == 1 ? "solslevelingsystem:str/ore_breaker_i"
                : tier == 2 ? "solslevelingsystem:str/ore_breaker_ii" : "solslevelingsystem:str/ancient_breaker";
        return LevelingService.INSTANCE.data(player).map(data -> PassiveCatalog.isActive(
                data, passiveId, cap, LevelingCommonConfig.PASSIVES_ENABLED.get()) ? tier : 0).orElse(0);
    }

    /**
     * An ore tier takes precedence over stone; a block in both STONE and GEMS gives 2.
     */
    private static int tagTier(BlockState state) { int ore = oreTier(state); return ore > 0 ? ore
            : state.m_204336_(STONE) ? 1 : 0; }
    /**
     * ANCIENT is tested first, so a block in several ore tags takes the highest tier.
     */
    private static int oreTier(BlockState state) { return state.m_204336_(ANCIENT) ? 3
            : state.m_204336_(GEMS) ? 2 : state.m_204336_(COMMON) ? 1 : 0; }
    private static String key(ServerLevel world, BlockPos pos) { return world.m_46472_().m_135782_() + "|" + pos.m_121878_(); }
    private static String pistonKey(PistonEvent event) {
        // Levels that are not ServerLevel all share the key "invalid".
        return event.getLevel() instanceof ServerLevel
                ? key((ServerLevel) event.getLevel(), event.getPos()) + "|" + event.getDirection().m_122411_()
                + "|" + event.getPistonMoveType().isExtend : "invalid";
    }

    private static final class PendingPiston {
        private final ServerLevel world;
        private final List<BlockPos> movedSources;
        private final List<BlockPos> destroyedSources;
        private final Direction moveDirection;

        private PendingPiston(ServerLevel world, List<BlockPos> movedSources,
                List<BlockPos> destroyedSources, Direction moveDirection) {
            this.world = world;
            this.movedSources = movedSources;
            this.destroyedSources = destroyedSources;
            this.moveDirection = moveDirection;
        }
    }

    /**
     * Snapshot of one break taken at event time and resolved by serverTick or consumed once by
     * lootContextTool.
     */
    private static final class PendingBreak {
        private final MinecraftServer server; private final ServerLevel world; private final BlockPos pos;
        private final BlockState originalState; private final UUID playerId; private final String blockId;
        private final boolean placed;
        private final int tier;
        private final boolean masteryExperienceEligible;
        private final int createdTick;
        private final int minedStatBefore;
        /**
         * The only mutable field, read and written under the PENDING_BREAKS lock.
         */
        private boolean lootContextUsed;

        private PendingBreak(MinecraftServer server, ServerLevel world, BlockPos pos, BlockState originalState,
                UUID playerId, String blockId, boolean placed, int tier, boolean masteryExperienceEligible,
                int createdTick, int minedStatBefore) {
            this.server = server; this.world = world; this.pos = pos; this.originalState = originalState;
            this.playerId = playerId; this.blockId = blockId; this.placed = placed; this.tier = tier;
            this.masteryExperienceEligible = masteryExperienceEligible;
            this.createdTick = createdTick; this.minedStatBefore = minedStatBefore;
        }
    }
}
