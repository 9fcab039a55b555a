/*
 * A global loot modifier that, when FortuneLootOwnership allows it, gives loot a chance to roll
 * the queried table once more and add those drops to the result. The chance comes from
 * FortuneLootScaling using the context's func_186491_f value. The serializer is registered as
 * fortune_bonus_roll through a deferred register, which takes effect only after register attaches
 * it to the mod event bus.
 */
package com.pelnera.levelingsystem.forge1165.loot;

import com.google.gson.JsonObject;
import com.pelnera.levelingsystem.core.stats.FortuneLootOwnership;
import com.pelnera.levelingsystem.core.stats.FortuneLootScaling;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;
import net.minecraft.loot.LootContext;
import net.minecraft.loot.LootTable;
import net.minecraft.loot.conditions.ILootCondition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.loot.GlobalLootModifierSerializer;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.common.loot.LootTableIdCondition;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.RegistryObject;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class FortuneLootModifier extends LootModifier {
    private static final DeferredRegister<GlobalLootModifierSerializer<?>> MODIFIERS = DeferredRegister
            .create(ForgeRegistries.LOOT_MODIFIER_SERIALIZERS, "solslevelingsystem");
    private static final RegistryObject<GlobalLootModifierSerializer<FortuneLootModifier>> SERIALIZER =
            MODIFIERS.register("fortune_bonus_roll", () -> new GlobalLootModifierSerializer<FortuneLootModifier>() {
                @Override
                public FortuneLootModifier read(ResourceLocation location, JsonObject object, ILootCondition[] conditions) {
                    return new FortuneLootModifier(conditions);
                }

                @Override
                public JsonObject write(FortuneLootModifier instance) {
                    return makeConditions(instance.conditions);
                }
            });

    private FortuneLootModifier(ILootCondition[] conditions) {
        super(conditions);
    }

    /**
     * Attaching the deferred register to the mod event bus is what gets the serializer entry
     * registered.
     */
    public static void register(IEventBus modEventBus) {
        MODIFIERS.register(modEventBus);
    }

    @Nonnull
    @Override
    protected List<ItemStack> doApply(List<ItemStack> generatedLoot, LootContext context) {
        if (!FortuneLootOwnership.shouldLevelingApplyLootRoll()) return generatedLoot;
        double bonusChance = FortuneLootScaling.bonusRollChance(context.func_186491_f());
        // A chance of zero or less returns before any random draw. Otherwise, with a chance of
        // 0.25, a draw of 0.1 gives a bonus roll and a draw of 0.3 does not; a chance of 1 or more
        // always rolls.
        if (bonusChance <= 0.0D || context.func_216032_b().nextDouble() >= bonusChance) return generatedLoot;
        ResourceLocation tableId = context.getQueriedLootTableId();
        // Without a real table id there is no table to roll again.
        if (tableId == null || tableId.equals(LootTableIdCondition.UNKNOWN_LOOT_TABLE)) return generatedLoot;
        // Roll the queried table once more, appending to the existing drops
        LootTable table = context.func_202879_g().func_73046_m().func_200249_aQ().func_186521_a(tableId);
        // The consumer adds to generatedLoot itself, so the list that is returned already holds
        // the extra drops.
        table.func_216114_a(context, LootTable.func_216124_a(generatedLoot::add));
        return generatedLoot;
    }
}
