/*
 * Registers a global loot modifier codec under the id fortune_bonus_roll and, when a loot table is
 * applied, may add one extra roll of that same table to the drops already generated. register must
 * receive the mod event bus so the deferred register can supply CODEC before codec() is called.
 * doApply runs a fixed chain: an ownership gate, a chance derived from the context's luck, a
 * random draw, a lookup of the queried table by id, and finally a roll whose stacks are appended
 * to the existing list.
 */
package com.pelnera.levelingsystem.neoforge1211.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnera.levelingsystem.core.stats.FortuneLootOwnership;
import com.pelnera.levelingsystem.core.stats.FortuneLootScaling;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Bonus roll after all ordinary/Fortune loot has already resolved. */
public final class FortuneLootModifier extends LootModifier {

    /**
     * Deferred register for global loot modifier codecs in the solslevelingsystem namespace; its
     * entries only become live once register(modEventBus) attaches it to the mod bus.
     */
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "solslevelingsystem");

    /**
     * The codec carries only the loot conditions read by codecStart; the modifier has no other
     * configurable fields.
     */
    private static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>, MapCodec<FortuneLootModifier>> CODEC =
            MODIFIERS.register("fortune_bonus_roll", () ->
            RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, FortuneLootModifier::new)));

    private FortuneLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    public static void register(IEventBus modEventBus) {
        MODIFIERS.register(modEventBus);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // When FortuneLootOwnership reports that this roll should not be applied, the loot passes
        // through untouched.
        if (!FortuneLootOwnership.shouldLevelingApplyLootRoll()) {
            return generatedLoot;
        }
        double bonusChance = FortuneLootScaling.bonusRollChance(context.getLuck());
        // With bonusChance 0.25, nextDouble() yields a value in [0, 1), so the bonus roll happens
        // only when that value is below 0.25. A chance of 1.0 or more always rolls, and zero or a
        // negative chance never rolls.
        if (bonusChance <= 0.0 || context.getRandom().nextDouble() >= bonusChance) {
            return generatedLoot;
        }
        ResourceLocation tableId = context.getQueriedLootTableId();
        // An unknown queried id cannot be resolved to a registered table, so no bonus roll is
        // possible.
        if (tableId.equals(LootTableIdCondition.UNKNOWN_LOOT_TABLE)) {
            return generatedLoot;
        }

        ResourceKey<LootTable> tableKey = ResourceKey.create(Registries.LOOT_TABLE, tableId);
        // The raw roll draws straight from the table's pools. The stack splitter breaks oversized
        // stacks into legal sizes and appends each piece to generatedLoot, so the list is mutated
        // in place; an absent table adds nothing.
        context.getResolver().get(Registries.LOOT_TABLE, tableKey)
                .map(Holder::value)
                .ifPresent(table -> table.getRandomItemsRaw(
                        context, LootTable.createStackSplitter(context.getLevel(), generatedLoot::add)));
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // Valid only after the deferred register has been attached to the mod bus.
        return CODEC.get();
    }
}
