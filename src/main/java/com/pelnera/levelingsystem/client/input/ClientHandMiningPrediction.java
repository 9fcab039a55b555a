/*
 * Applies hand-mining bonuses from strength mastery passives to harvest checks and break speed on
 * the client, only while the local player's main hand is empty. Both event handlers first go
 * through validSnapshot, which yields the player's own writable snapshot or null to skip the
 * event. unlockedTier then ranks the block by its tags into tier 1 to 3 and keeps the tier only if
 * the matching passive is enabled and the strength mastery level reaches that tier's milestone.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.client.state.ClientLevelingState;
import com.pelnera.levelingsystem.client.state.ClientProgressSnapshot;
import com.pelnera.levelingsystem.client.state.ClientServerFeatureFlags;
import com.pelnera.levelingsystem.core.data.BalanceParameters;
import com.pelnera.levelingsystem.core.mastery.MasteryRules;
import com.pelnera.levelingsystem.core.passive.HandMiningRules;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "solslevelingsystem", value = Dist.CLIENT)
public final class ClientHandMiningPrediction {
    /**
     * Four block tags in the mod's namespace; tagTier ranks ANCIENT above GEMS above COMMON and
     * STONE, which share tier 1.
     */
    private static final TagKey<Block> COMMON = tag("str_ore_breaker_i");
    private static final TagKey<Block> GEMS = tag("str_ore_breaker_ii");
    private static final TagKey<Block> ANCIENT = tag("str_ancient_breaker");
    private static final TagKey<Block> STONE = tag("str_stone_breaker");

    private static TagKey<Block> tag(String path) {
        return TagKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("solslevelingsystem", path));
    }

    private ClientHandMiningPrediction() {
    }

    @SubscribeEvent
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        ClientProgressSnapshot snapshot = validSnapshot(event);
        if (snapshot == null) {
            return;
        }
        int tier = unlockedTier(snapshot, event.getTargetBlock());
        // Any unlocked tier lets the block count as harvestable; a tier of 0 leaves the event's
        // existing decision untouched rather than forcing it to false.
        if (tier > 0) {
            event.setCanHarvest(true);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        ClientProgressSnapshot snapshot = validSnapshot(event);
        if (snapshot == null) {
            return;
        }
        int tier = unlockedTier(snapshot, event.getState());
        if (tier <= 0) {
            return;
        }
        // Titan hands is checked against milestone 30 on the same strength mastery and passed to
        // the speed formula whatever the block's tier.
        boolean titan = active(snapshot, "solslevelingsystem:str/titan_hands", 30);
        BalanceParameters.Snapshot balance = BalanceParameters.get();
        // A missing position reads hardness at BlockPos.ZERO.
        float hardness = event.getState().getDestroySpeed(event.getEntity().level(),
                event.getPosition().orElse(BlockPos.ZERO));
        float targetSpeed = HandMiningRules.targetDestroySpeed(tier, titan, hardness,
                Math.max(0.0F, event.getOriginalSpeed()), balance);
        // Taking the maximum means this handler can only raise the speed set by earlier handlers,
        // never lower it.
        event.setNewSpeed(Math.max(event.getNewSpeed(), targetSpeed));
    }

    /**
     * Returns null unless the event's player is the local client-side player with an empty main
     * hand and the hand-mining feature flag is set, and the own snapshot belongs to that player,
     * is not read-only and has passives enabled.
     */
    private static ClientProgressSnapshot validSnapshot(PlayerEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || event.getEntity() != minecraft.player
                || !event.getEntity().level().isClientSide
                || !event.getEntity().getMainHandItem().isEmpty()
                || !ClientServerFeatureFlags.isHandMiningEnabled()) {
            return null;
        }
        ClientProgressSnapshot snapshot = ClientLevelingState.getOwnSnapshot();
        return snapshot.getPlayerId().equals(minecraft.player.getUUID())
                && !snapshot.isReadOnly()
                && snapshot.isPassivesEnabled()
                ? snapshot
                : null;
    }

    private static int unlockedTier(ClientProgressSnapshot snapshot, BlockState state) {
        int tier = tagTier(state);
        if (tier <= 0) {
            return 0;
        }
        snapshot.getMastery("solslevelingsystem:str");
        String passiveId = tier == 1 ? "solslevelingsystem:str/ore_breaker_i"
                : tier == 2 ? "solslevelingsystem:str/ore_breaker_ii"
                : "solslevelingsystem:str/ancient_breaker";
        // Milestone levels per tier are 10, 15 and 20; for example a block tagged
        // str_ore_breaker_ii gives tier 2, so ore_breaker_ii must be enabled and the mastery level
        // must reach milestoneLevel(15, cap).
        int canonical = tier == 1 ? 10 : tier == 2 ? 15 : 20;
        return active(snapshot, passiveId, canonical) ? tier : 0;
    }

    private static boolean active(ClientProgressSnapshot snapshot, String id,
            int canonicalLevel) {
        ClientProgressSnapshot.MasteryView mastery =
                snapshot.getMastery("solslevelingsystem:str");
        return snapshot.isPassivesEnabled()
                && snapshot.isMasteryPassiveEnabled(id)
                && mastery.getLevel() >= MasteryRules.milestoneLevel(
                        canonicalLevel, mastery.getCap());
    }

    private static int tagTier(BlockState state) {
        // Tags are tested from the highest tier down, so a block in several tags gets the highest
        // tier; untagged blocks give 0.
        return state.is(ANCIENT) ? 3 : state.is(GEMS) ? 2
                : state.is(COMMON) || state.is(STONE) ? 1 : 0;
    }
}
