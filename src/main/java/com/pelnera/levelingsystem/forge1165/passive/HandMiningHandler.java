/*
 * Lets empty-handed players harvest and mine tagged ore and stone blocks once the matching passive
 * is active, and awards mastery experience for that mining. HarvestCheck and BreakSpeed grant
 * harvestability and raise speed. On BreakEvent a PendingBreak is stored under a key built from
 * dimension and position, and lootContextTool may substitute a tier-based tool for that break's
 * loot once. At the end of a later tick, serverTick confirms that the block changed and that the
 * player's statistic rose, then consumes placed records and awards experience. Piston Pre/Post
 * pairs and ore placements keep PlacedBlockTracker current, so player-placed ores earn no
 * experience.
 */
package com.pelnera.levelingsystem.forge1165.passive;

import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.passive.HandMiningRules;
import com.pelnera.levelingsystem.core.passive.PassiveCatalog;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.PistonBlockStructureHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ITag;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class HandMiningHandler {
    /**
     * Both caps apply to insertion-ordered maps, so when a cap is exceeded the oldest entries are
     * evicted first.
     */
    private static final int MAX_PENDING_BREAKS = 4_096;
    private static final int MAX_PENDING_PISTONS = 1_024;
    /**
     * A pending break older than this many server ticks is dropped by serverTick without being
     * processed.
     */
    private static final int MAX_PENDING_AGE_TICKS = 5;
    /**
     * oreTier checks ANCIENT (3) before GEMS (2) before COMMON (1), so a block in several of these
     * tags gets the highest tier; STONE is only read by tagTier, as tier 1.
     */
    private static final ITag.INamedTag<Block> COMMON = BlockTags.func_199894_a("solslevelingsystem:str_ore_breaker_i");
    private static final ITag.INamedTag<Block> GEMS = BlockTags.func_199894_a("solslevelingsystem:str_ore_breaker_ii");
    private static final ITag.INamedTag<Block> ANCIENT = BlockTags.func_199894_a("solslevelingsystem:str_ancient_breaker");
    private static final ITag.INamedTag<Block> STONE = BlockTags.func_199894_a("solslevelingsystem:str_stone_breaker");
    private HandMiningHandler() {
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        Entity placer = event.getEntity();
        // Only ore-tier blocks placed by an entity on the server are recorded; stone-tagged blocks
        // are not tracked.
        if (placer != null && event.getWorld() instanceof ServerWorld && oreTier(event.getPlacedBlock()) > 0) {
            PlacedBlockTracker.get((ServerWorld) event.getWorld()).record((ServerWorld) event.getWorld(), event.getPos());
        }
    }

    @SubscribeEvent
    public static void harvest(PlayerEvent.HarvestCheck event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
            || !event.getPlayer().func_184614_ca().func_190926_b()
            || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // This handler only ever grants harvest; a tier of 0 leaves the event's own decision
        // unchanged.
        if (unlockedTier(player, event.getTargetBlock()) > 0) {
            event.setCanHarvest(true);
        }
    }

    @SubscribeEvent
    public static void speed(PlayerEvent.BreakSpeed event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
            || !event.getPlayer().func_184614_ca().func_190926_b()
            || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        int tier = unlockedTier(player, event.getState());
        if (tier <= 0) {
            return;
        }
        int cap = LevelingCommonConfig.masteryCap();
        boolean titan = LevelingService.INSTANCE.data(player)
            .map(data -> PassiveCatalog.isActive(data, "solslevelingsystem:str/titan_hands", cap, LevelingCommonConfig.PASSIVES_ENABLED.get()))
            .orElse(false);
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        BlockPos pos = event.getPos();
        // Below y 0 the hardness passed to the rules is forced to -1 instead of being read from
        // the block state.
        float hardness = pos.func_177956_o() < 0 ? -1.0F : event.getState().func_185887_b(player.field_70170_p, pos);
        // Negative original speeds are clamped to 0 before the target is computed, and the outer
        // max keeps any higher speed that another handler has already set.
        float targetSpeed = HandMiningRules.targetDestroySpeed(tier, titan, hardness, Math.max(0.0F, event.getOriginalSpeed()), balance);
        event.setNewSpeed(Math.max(event.getNewSpeed(), targetSpeed));
    }

    /**
     * Lowest priority lets every earlier handler cancel first; a cancelled event is ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayerEntity) || !(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        ServerWorld world = (ServerWorld) event.getWorld();
        // The old entry at this position is removed before any early return, so no stale record
        // survives a new break attempt at the same spot.
        synchronized (PENDING_BREAKS) {
            PENDING_BREAKS.remove(key(world, event.getPos()));
        }
        BlockState state = event.getState();
        // Stops when the world no longer holds the event's state; the reference comparison is a
        // quick path before the equals check.
        if (world.func_180495_p(event.getPos()) != state && !world.func_180495_p(event.getPos()).equals(state)) {
            return;
        }
        PlacedBlockTracker tracker = PlacedBlockTracker.get(world);
        boolean placed = tracker.isPlaced(world, event.getPos());
        boolean eligibleHandAttempt = LevelingCommonConfig.PASSIVES_ENABLED.get()
            && LevelingCommonConfig.HAND_MINING_ENABLED.get()
            && !player.func_184812_l_()
            && !player.func_175149_v()
            && player.func_175142_cm()
            && player.func_184614_ca().func_190926_b();
        // The tier is 0 for creative or spectator players, for a held item, when either passive
        // toggle is off, or when func_175142_cm fails.
        int tier = eligibleHandAttempt ? unlockedTier(player, state) : 0;
        boolean masteryExperienceEligible = oreTier(state) > 0;
        // Placed blocks are still queued without a hand tier, so their tracker record can be
        // consumed once the block is gone.
        if (!placed && tier <= 0) {
            return;
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.func_177230_c());
        String id = blockId == null ? "minecraft:unknown" : blockId.toString();
        MinecraftServer server = world.func_73046_m();
        // The player's current statistic count for this block is kept as minedStatBefore, so that
        // serverTick can confirm the break by seeing the count rise. The creation tick ties the
        // entry to this server tick.
        PendingBreak pending = new PendingBreak(server, world, event.getPos().func_185334_h(), state, player.func_110124_au(), id,
            placed, tier, masteryExperienceEligible, server.func_71259_af(), player.func_147099_x().func_77444_a(Stats.field_188065_ae.func_199076_b(state.func_177230_c())));
        synchronized (PENDING_BREAKS) {
            PENDING_BREAKS.put(key(world, event.getPos()), pending);
            // Eviction is oldest-first, because iterating a LinkedHashMap yields insertion order;
            // for example, at 4,097 entries one removal brings the size back to 4,096. A put that
            // replaces an existing key keeps that key's old position.
            while (PENDING_BREAKS.size() > MAX_PENDING_BREAKS) {
                Iterator<Map.Entry<String, PendingBreak>> iterator = PENDING_BREAKS.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pistonPre(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        PistonBlockStructureHelper helper = event.getStructureHelper();
        // Records nothing when the helper is missing or its func_177253_a check returns false.
        if (helper == null || !helper.func_177253_a()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        // Extension stores the event direction unchanged; otherwise the value returned by
        // func_176734_d for that direction is stored as the move direction.
        Direction moveDirection = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().func_176734_d();
        // The helper's lists are copied into new ArrayLists, so later changes to them cannot alter
        // the stored record.
        PendingPiston pending = new PendingPiston(world, new ArrayList<>(helper.func_177254_c()),
            new ArrayList<>(helper.func_177252_d()), moveDirection);
        synchronized (PENDING_PISTONS) {
            // The key joins dimension, piston position, facing index and the extend flag, so the
            // Post event can find the record made by its matching Pre event.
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
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        PendingPiston pending;
        synchronized (PENDING_PISTONS) {
            pending = PENDING_PISTONS.remove(pistonKey(event));
        }
        // A Post event with no stored record, or whose record belongs to another world instance,
        // changes nothing.
        if (pending == null || pending.world != event.getWorld()) {
            return;
        }
        PlacedBlockTracker.get(pending.world).movePlaced(pending.world, pending.movedSources, pending.destroyedSources, pending.moveDirection);
    }

    /**
     * Returns a substitute tool only when the empty-handed player has a pending break at this
     * position that was recorded in this same server tick, on the same server, with an equal state
     * and a tier above 0. Each pending break supplies a substitute once; tier 1 selects the first
     * item, and tiers 2 and 3 select the second.
     */
    public static ItemStack lootContextTool(ServerPlayerEntity player, BlockPos pos, BlockState brokenState, ItemStack original) {
        if (player == null || pos == null || brokenState == null || original == null || !original.func_190926_b()
            || !player.func_184614_ca().func_190926_b() || !(player.field_70170_p instanceof ServerWorld)
            || !LevelingCommonConfig.PASSIVES_ENABLED.get() || !LevelingCommonConfig.HAND_MINING_ENABLED.get()) {
            return original;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        synchronized (PENDING_BREAKS) {
            PendingBreak pending = PENDING_BREAKS.get(key(world, pos));
            if (pending == null || pending.playerId == null || !pending.playerId.equals(player.func_110124_au())
                || pending.server != world.func_73046_m() || pending.createdTick != world.func_73046_m().func_71259_af()
                || !pending.originalState.equals(brokenState) || pending.lootContextUsed || pending.tier <= 0) {
                return original;
            }
            // The flag is set while the lock is held, so a second loot context for the same break
            // receives the original stack.
            pending.lootContextUsed = true;
            return new ItemStack(pending.tier == 1 ? Items.field_151035_b : Items.field_151046_w);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Pending breaks are processed once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no current server, both maps are emptied and nothing is processed.
        if (server == null) {
            synchronized (PENDING_BREAKS) {
                PENDING_BREAKS.clear();
            }
            synchronized (PENDING_PISTONS) {
                PENDING_PISTONS.clear();
            }
            return;
        }
        int tick = server.func_71259_af();
        synchronized (PENDING_BREAKS) {
            Iterator<PendingBreak> iterator = PENDING_BREAKS.values().iterator();
            while (iterator.hasNext()) {
                PendingBreak pending = iterator.next();
                int age = tick - pending.createdTick;
                // An entry is dropped when it comes from another server instance, when its age is
                // negative, or when it is more than 5 ticks old. For example, an entry created at
                // tick 100 is kept through tick 105 and dropped at tick 106.
                if (pending.server != server || age < 0 || age > MAX_PENDING_AGE_TICKS) {
                    iterator.remove();
                    continue;
                }
                // While the block still holds its original state the entry waits, until the block
                // changes or the entry ages out.
                if (pending.world.func_180495_p(pending.pos).equals(pending.originalState)) {
                    continue;
                }
                // Once the block has changed, the entry is resolved exactly once. The placed
                // record is consumed even when there is no hand tier.
                iterator.remove();
                PlacedBlockTracker tracker = PlacedBlockTracker.get(pending.world);
                if (pending.placed) {
                    tracker.consumePlaced(pending.world, pending.pos);
                }
                if (pending.tier <= 0) {
                    continue;
                }
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(pending.playerId);
                // The player must be online, in the same world, and have a statistic count above
                // the snapshot; otherwise the entry ends with no award.
                if (player == null || player.field_70170_p != pending.world || player.func_147099_x().func_77444_a(
                    Stats.field_188065_ae.func_199076_b(pending.originalState.func_177230_c())) <= pending.minedStatBefore) {
                    continue;
                }
                // Experience goes only to ore blocks that were not player-placed, and only when
                // the per-block credit under the configured hourly cap is granted; each award is 1
                // tenth.
                if (pending.masteryExperienceEligible && !pending.placed) {
                    LevelingService.INSTANCE.data(player).ifPresent(data -> {
                        if (data.consumeMiningExperienceCredit(pending.blockId, System.currentTimeMillis(),
                            LevelingCommonConfig.handMiningExperienceHourlyCapTenths())) {
                            LevelingService.INSTANCE.awardMasteryExperienceTenths(player, "solslevelingsystem:str", 1L,
                                "solslevelingsystem:mastery/str/hand_mining");
                        }
                    });
                }
                // Activity is marked for every confirmed hand break, including stone and placed
                // blocks that award no experience.
                LevelingService.INSTANCE.markActivity(player);
            }
        }
        synchronized (PENDING_PISTONS) {
            // Any piston record whose Post event has not arrived by the end of the tick is
            // discarded here.
            PENDING_PISTONS.clear();
        }
    }

    /**
     * Maps tier 1 to ore_breaker_i, tier 2 to ore_breaker_ii and tier 3 to ancient_breaker. The
     * tier is returned only when that passive is active, and 0 otherwise, including when the
     * player has no data; stone blocks therefore need ore_breaker_i.
     */
    private static int unlockedTier(ServerPlayerEntity player, BlockState state) {
        int tier = tagTier(state);
        if (tier == 0) {
            return 0;
        }
        int cap = LevelingCommonConfig.masteryCap();
        String passiveId = tier == 1 ? "solslevelingsystem:str/ore_breaker_i"
            : tier == 2 ? "solslevelingsystem:str/ore_breaker_ii" : "solslevelingsystem:str/ancient_breaker";
        return LevelingService.INSTANCE.data(player)
            .map(data -> PassiveCatalog.isActive(data, passiveId, cap, LevelingCommonConfig.PASSIVES_ENABLED.get()) ? tier : 0)
            .orElse(0);
    }

    private static int tagTier(BlockState state) {
        int oreTier = oreTier(state);
        // A block in the STONE tag that is in no ore tag counts as tier 1.
        return oreTier > 0 ? oreTier : state.func_177230_c().func_203417_a(STONE) ? 1 : 0;
    }

    private static int oreTier(BlockState state) {
        return state.func_177230_c().func_203417_a(ANCIENT) ? 3
            : state.func_177230_c().func_203417_a(GEMS) ? 2
            : state.func_177230_c().func_203417_a(COMMON) ? 1 : 0;
    }

    private static String key(ServerWorld world, BlockPos pos) {
        // The key is the dimension id, then the func_218275_a value of the position, joined with
        // '|'.
        return world.func_234923_W_().func_240901_a_() + "|" + pos.func_218275_a();
    }

    private static String pistonKey(PistonEvent event) {
        // Both piston handlers check for ServerWorld before calling this method, so the "invalid"
        // branch is not reached from them.
        return event.getWorld() instanceof ServerWorld
            ? key((ServerWorld) event.getWorld(), event.getPos()) + "|" + event.getDirection().func_176745_a()
                + "|" + event.getPistonMoveType().isExtend
            : "invalid";
    }

    /**
     * Each map is guarded by synchronizing on the map itself, and its insertion order drives
     * eviction.
     */
    private static final Map<String, PendingBreak> PENDING_BREAKS = new LinkedHashMap<String, PendingBreak>();
    private static final Map<String, PendingPiston> PENDING_PISTONS = new LinkedHashMap<String, PendingPiston>();

    private static final class PendingPiston {
        private final ServerWorld world;
        private final List<BlockPos> movedSources;
        private final List<BlockPos> destroyedSources;
        private final Direction moveDirection;

        private PendingPiston(ServerWorld world, List<BlockPos> movedSources, List<BlockPos> destroyedSources,
            Direction moveDirection) {
            this.world = world;
            this.movedSources = movedSources;
            this.destroyedSources = destroyedSources;
            this.moveDirection = moveDirection;
        }
    }

    private static final class PendingBreak {
        private final MinecraftServer server;
        private final ServerWorld world;
        private final BlockPos pos;
        private final BlockState originalState;
        private final UUID playerId;
        private final String blockId;
        private final boolean placed;
        private final int tier;
        private final boolean masteryExperienceEligible;
        private final int createdTick;
        private final int minedStatBefore;
        /**
         * This is the only mutable field of PendingBreak; lootContextTool sets it while holding
         * the PENDING_BREAKS lock.
         */
        private boolean lootContextUsed;

        private PendingBreak(MinecraftServer server, ServerWorld world, BlockPos pos, BlockState originalState, UUID playerId,
            String blockId, boolean placed, int tier, boolean masteryExperienceEligible, int createdTick,
            int minedStatBefore) {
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
