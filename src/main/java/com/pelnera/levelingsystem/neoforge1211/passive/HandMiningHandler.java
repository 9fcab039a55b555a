/*
 * Lets players with an empty main hand harvest and quickly break blocks tagged for strength
 * passives, then settles rewards a few ticks later. The harvest and speed handlers act only when
 * unlockedTier finds an active passive for the block's tier. breakBlock records a PendingBreak
 * keyed by dimension and packed position. lootContextTool can use that record once, in the same
 * tick, to supply a pickaxe for drops. serverTick later confirms that the block changed and that
 * the player's BLOCK_MINED stat rose, then consumes any placed marker and awards experience. The
 * piston Pre/Post pair carries placed markers along with pushed blocks.
 */
package com.pelnera.levelingsystem.neoforge1211.passive;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.HandMiningRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class HandMiningHandler {
    private HandMiningHandler() {}

    /**
     * These caps bound the pending maps. Because the maps keep insertion order, the oldest entries
     * are dropped first when a cap is exceeded.
     */
    private static final int MAX_PENDING_BREAKS = 4096;
    private static final int MAX_PENDING_PISTONS = 1024;
    /**
     * A pending break older than this many server ticks is discarded by serverTick without any
     * reward.
     */
    private static final int MAX_PENDING_AGE_TICKS = 5;
    /**
     * oreTier maps these tags to tiers: ancient 3, gems 2, common ore 1. STONE only counts in
     * tagTier, where it gives tier 1 for hand mining but no ore tier.
     */
    private static final TagKey<Block> COMMON = tag("str_ore_breaker_i");
    private static final TagKey<Block> GEMS = tag("str_ore_breaker_ii");
    private static final TagKey<Block> ANCIENT = tag("str_ancient_breaker");
    private static final TagKey<Block> STONE = tag("str_stone_breaker");

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path));
    }

    /**
     * Only blocks with an ore tier are recorded, so placed stone is never tracked. Any non-null
     * entity counts as the placer.
     */
    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        Entity placer = event.getEntity();
        if (placer == null || !(event.getLevel() instanceof ServerLevel)) return;
        if (oreTier(event.getPlacedBlock()) <= 0) return;
        PlacedBlockTracker.get((ServerLevel) event.getLevel()).record((ServerLevel) event.getLevel(), event.getPos());
    }

    /**
     * For an empty hand with the matching passive active, this only ever sets harvesting to true.
     * It never revokes a harvest that other handlers allowed.
     */
    @SubscribeEvent
    public static void harvest(PlayerEvent.HarvestCheck event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !event.getEntity().getMainHandItem().isEmpty()) return;
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        if (unlockedTier(player, event.getTargetBlock()) > 0) event.setCanHarvest(true);
    }

    /**
     * HandMiningRules computes the target from tier, hardness, original speed and whether
     * titan_hands is active. Math.max only raises the speed, so a faster result from other
     * modifiers is kept. A missing position falls back to BlockPos.ZERO for the hardness query.
     */
    @SubscribeEvent
    public static void speed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer) || !event.getEntity().getMainHandItem().isEmpty()) return;
        if (!LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        int tier = unlockedTier(player, event.getState());
        if (tier <= 0) return;
        int cap = LevelingCommonConfig.masteryCap();
        boolean titan = LevelingService.INSTANCE.data(player).map(d -> PassiveCatalog.isActive(d, "solslevelingsystem:str/titan_hands", cap, LevelingCommonConfig.PASSIVES_ENABLED.get())).orElse(false);
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        BlockPos pos = event.getPosition().orElse(BlockPos.ZERO);
        float hardness = event.getState().getDestroySpeed(player.level(), pos);
        float targetSpeed = HandMiningRules.targetDestroySpeed(
                tier, titan, hardness, Math.max(0.0F, event.getOriginalSpeed()), balance);
        event.setNewSpeed(Math.max(event.getNewSpeed(), targetSpeed));
    }

    /**
     * Runs at lowest priority so it sees the final cancel state; a cancelled break records
     * nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer) || !(event.getLevel() instanceof ServerLevel)) return;
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        ServerLevel world = (ServerLevel) event.getLevel();
        // Any older entry for this position is removed first, so the early returns below cannot
        // leave a stale record behind for lootContextTool or serverTick.
        synchronized (PENDING_BREAKS) { PENDING_BREAKS.remove(key(world, event.getPos())); }
        BlockState state = event.getState();
        // The reference comparison is a fast path before equals. If the block in the world no
        // longer matches the event's state, the break is ignored.
        if (world.getBlockState(event.getPos()) != state
                && !world.getBlockState(event.getPos()).equals(state)) return;
        PlacedBlockTracker tracker = PlacedBlockTracker.get(world);
        boolean placed = tracker.isPlaced(world, event.getPos());
        boolean eligibleHandAttempt = LevelingCommonConfig.PASSIVES_ENABLED.get()
                && LevelingCommonConfig.HAND_MINING_ENABLED.get()
                && !player.isCreative()
                && !player.isSpectator()
                && player.mayBuild()
                && player.getMainHandItem().isEmpty();
        // tier stays 0 for creative, spectator, tool-holding or disabled cases. A placed block
        // broken that way is still queued, but only so its placed marker gets cleared.
        int tier = eligibleHandAttempt ? unlockedTier(player, state) : 0;
        // Experience needs an ore tier, so a stone-only block can be hand-mined but gives no
        // experience.
        boolean masteryExperienceEligible = oreTier(state) > 0;
        // Nothing is queued when the block is neither placed nor hand-minable by this player.
        if (!placed && tier <= 0) return;
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String id = blockId == null ? "minecraft:unknown" : blockId.toString();
        MinecraftServer server = world.getServer();
        // The current tick and the player's BLOCK_MINED count for this block are captured.
        // serverTick uses them to confirm that the break really completed.
        PendingBreak pending = new PendingBreak(server, world, event.getPos().immutable(), state, player.getUUID(),
                id, placed, tier, masteryExperienceEligible, server.getTickCount(),
                player.getStats().getValue(Stats.BLOCK_MINED.get(state.getBlock())));
        synchronized (PENDING_BREAKS) {
            PENDING_BREAKS.put(key(world, event.getPos()), pending);
            // Trims from the head of the insertion-ordered map, dropping the oldest pending breaks
            // until size is back to MAX_PENDING_BREAKS.
            while (PENDING_BREAKS.size() > MAX_PENDING_BREAKS) {
                Iterator<Map.Entry<String, PendingBreak>> iterator = PENDING_BREAKS.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Snapshots the resolver's push and destroy lists as new lists before the blocks move. On
     * retraction the blocks travel opposite to the event direction, so the direction is reversed.
     * For example, a north-facing retract moves blocks south.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pistonPre(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel)) return;
        PistonStructureResolver helper = event.getStructureHelper();
        // If resolving fails, no snapshot is stored, so the matching Post has nothing to apply.
        if (helper == null || !helper.resolve()) return;
        ServerLevel world = (ServerLevel) event.getLevel();
        Direction moveDirection = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().getOpposite();
        PendingPiston pending = new PendingPiston(world, new ArrayList<>(helper.getToPush()),
                new ArrayList<>(helper.getToDestroy()), moveDirection);
        synchronized (PENDING_PISTONS) {
            PENDING_PISTONS.put(pistonKey(event), pending);
            while (PENDING_PISTONS.size() > MAX_PENDING_PISTONS) {
                Iterator<String> iterator = PENDING_PISTONS.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Removes the Pre snapshot with the same key, so each snapshot is applied at most once. A
     * snapshot whose level differs from the event's level is ignored.
     */
    @SubscribeEvent
    public static void pistonPost(PistonEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        PendingPiston pending;
        synchronized (PENDING_PISTONS) { pending = PENDING_PISTONS.remove(pistonKey(event)); }
        if (pending == null || pending.world != event.getLevel()) return;
        PlacedBlockTracker.get(pending.world).movePlaced(
                pending.world, pending.movedSources, pending.destroyedSources, pending.moveDirection);
    }

    /**
     * Returns an iron pickaxe for tier 1 and a diamond pickaxe for tiers 2 and 3. This happens
     * only when the tool is empty and a record exists for the same player, server, tick and
     * unchanged state. Each record can be used once through lootContextUsed. In every other case
     * the original stack is returned as is.
     */
    public static ItemStack lootContextTool(ServerPlayer player, BlockPos pos, BlockState brokenState, ItemStack original) {
        if (player == null || pos == null || brokenState == null || original == null
                || !original.isEmpty() || !player.getMainHandItem().isEmpty()
                || !(player.level() instanceof ServerLevel)
                || !LevelingCommonConfig.PASSIVES_ENABLED.get()
                || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) {
            return original;
        }
        ServerLevel world = (ServerLevel) player.level();
        // The lookup and the lootContextUsed update happen under the same lock that breakBlock and
        // serverTick take on this map.
        synchronized (PENDING_BREAKS) {
            PendingBreak pending = PENDING_BREAKS.get(key(world, pos));
            if (pending == null
                    || pending.playerId == null
                    || !pending.playerId.equals(player.getUUID())
                    || pending.server != world.getServer()
                    || pending.createdTick != world.getServer().getTickCount()
                    || !pending.originalState.equals(brokenState)
                    || pending.lootContextUsed
                    || pending.tier <= 0) {
                return original;
            }
            pending.lootContextUsed = true;
            return new ItemStack(pending.tier == 1 ? Items.IRON_PICKAXE : Items.DIAMOND_PICKAXE);
        }
    }

    /**
     * Entries from another server, with negative age, or older than MAX_PENDING_AGE_TICKS are
     * dropped. An entry whose block still has its original state waits for the next tick, so a
     * break that never completes expires after at most five ticks of age.
     */
    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, both maps are simply cleared.
        if (server == null) {
            synchronized (PENDING_BREAKS) { PENDING_BREAKS.clear(); }
            synchronized (PENDING_PISTONS) { PENDING_PISTONS.clear(); }
            return;
        }
        int tick = server.getTickCount();
        synchronized (PENDING_BREAKS) {
            Iterator<PendingBreak> iterator = PENDING_BREAKS.values().iterator();
            while (iterator.hasNext()) {
                PendingBreak pending = iterator.next();
                int age = tick - pending.createdTick;
                if (pending.server != server || age < 0 || age > MAX_PENDING_AGE_TICKS) {
                    iterator.remove();
                    continue;
                }
                if (pending.world.getBlockState(pending.pos).equals(pending.originalState)) continue;
                iterator.remove();
                PlacedBlockTracker tracker = PlacedBlockTracker.get(pending.world);
                // A changed block loses its placed marker even when no reward follows.
                if (pending.placed) tracker.consumePlaced(pending.world, pending.pos);
                if (pending.tier <= 0) continue;
                ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId);
                // Rewards need the player online in the same level, with a BLOCK_MINED count above
                // the snapshot taken at break time.
                if (player != null && player.level() == pending.world
                        && player.getStats().getValue(Stats.BLOCK_MINED.get(pending.originalState.getBlock()))
                        > pending.minedStatBefore) {
                    // Placed blocks never give experience. For an unplaced ore, the award of 1 in
                    // tenths happens only if consumeMiningExperienceCredit accepts it for this
                    // block id under the configured hourly cap.
                    if (pending.masteryExperienceEligible && !pending.placed) {
                        LevelingService.INSTANCE.data(player).ifPresent(data -> {
                            if (data.consumeMiningExperienceCredit(pending.blockId, System.currentTimeMillis(),
                                    LevelingCommonConfig.handMiningExperienceHourlyCapTenths())) {
                                LevelingService.INSTANCE.awardMasteryExperienceTenths(
                                        player, "solslevelingsystem:str", 1L,
                                        "solslevelingsystem:mastery/str/hand_mining");
                            }
                        });
                    }
                    // Activity is marked for every confirmed break with tier above 0, placed or
                    // not.
                    LevelingService.INSTANCE.markActivity(player);
                }
            }
        }
        // Piston snapshots last only one tick, so any Pre without a matching Post by tick end is
        // discarded.
        synchronized (PENDING_PISTONS) { PENDING_PISTONS.clear(); }
    }

    /**
     * Tier 1 needs ore_breaker_i, tier 2 ore_breaker_ii and tier 3 ancient_breaker, so stone needs
     * ore_breaker_i. Returns the tier when that passive is active, and 0 otherwise or when player
     * data is absent.
     */
    private static int unlockedTier(ServerPlayer player, BlockState state) {
        int tier = tagTier(state);
        if (tier == 0) return 0;
        int cap = LevelingCommonConfig.masteryCap();
        String passiveId = tier == 1 ? "solslevelingsystem:str/ore_breaker_i"
                : tier == 2 ? "solslevelingsystem:str/ore_breaker_ii"
                : "solslevelingsystem:str/ancient_breaker";
        return LevelingService.INSTANCE.data(player)
                .map(d -> PassiveCatalog.isActive(d, passiveId, cap, LevelingCommonConfig.PASSIVES_ENABLED.get()) ? tier : 0)
                .orElse(0);
    }

    /**
     * An ore tier takes precedence; a block tagged only STONE gets tier 1.
     */
    private static int tagTier(BlockState state) {
        int oreTier = oreTier(state);
        return oreTier > 0 ? oreTier : state.is(STONE) ? 1 : 0;
    }

    /**
     * The highest tag wins, so a block in both ANCIENT and COMMON gets tier 3.
     */
    private static int oreTier(BlockState state) {
        return state.is(ANCIENT) ? 3 : state.is(GEMS) ? 2 : state.is(COMMON) ? 1 : 0;
    }

    /**
     * Joins the dimension id, a bar and the packed position long, so equal coordinates in
     * different dimensions do not collide.
     */
    private static String key(ServerLevel world, BlockPos pos) {
        return world.dimension().location() + "|" + pos.asLong();
    }

    /**
     * Pre and Post for one piston build the same key from position, facing index and extend flag.
     * Events from non-server levels all share the key "invalid".
     */
    private static String pistonKey(PistonEvent event) {
        return event.getLevel() instanceof ServerLevel
                ? key((ServerLevel) event.getLevel(), event.getPos()) + "|" + event.getDirection().get3DDataValue()
                + "|" + event.getPistonMoveType().isExtend
                : "invalid";
    }

    /**
     * These maps are insertion-ordered so trimming removes the oldest entries first. Every access
     * to them is synchronized on the map itself.
     */
    private static final Map<String, PendingBreak> PENDING_BREAKS = new LinkedHashMap<>();
    private static final Map<String, PendingPiston> PENDING_PISTONS = new LinkedHashMap<>();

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
     * Snapshot of one break taken in breakBlock; only lootContextUsed changes after construction.
     */
    private static final class PendingBreak {
        private final MinecraftServer server;
        private final ServerLevel world;
        private final BlockPos pos;
        private final BlockState originalState;
        private final UUID playerId;
        private final String blockId;
        private final boolean placed;
        private final int tier;
        private final boolean masteryExperienceEligible;
        private final int createdTick;
        private final int minedStatBefore;
        private boolean lootContextUsed;

        private PendingBreak(MinecraftServer server, ServerLevel world, BlockPos pos, BlockState originalState,
                             UUID playerId, String blockId, boolean placed, int tier,
                             boolean masteryExperienceEligible, int createdTick, int minedStatBefore) {
            this.server = server;
            this.world = world;
            this.pos = pos;
            this.originalState = originalState;
            this.playerId = playerId;
            this.blockId = blockId;
            this.placed = placed;
            this.tier = tier;
            this.masteryExperienceEligible = masteryExperienceEligible;
            this.createdTick = createdTick;
            this.minedStatBefore = minedStatBefore;
        }
    }
}
