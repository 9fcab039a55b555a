/*
 * Adds one more roll of the current loot table to the drops when a scaled bonus chance succeeds,
 * exposed to Forge as a global loot modifier codec named fortune_bonus_roll. register must be
 * handed the mod event bus so the deferred codec entry exists before codec() is read. doApply
 * checks ownership, then the chance, then the table id, and only then rolls again into the same
 * list.
 */
package com.pelnera.levelingsystem.forge1201.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.pelnera.levelingsystem.core.stats.FortuneLootOwnership;
import com.pelnera.levelingsystem.core.stats.FortuneLootScaling;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.common.loot.LootTableIdCondition;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;

public final class FortuneLootModifier extends LootModifier {
    /**
     * Entries go under the solslevelingsystem namespace and are created only once register
     * attaches this register to the mod event bus.
     */
    private static final DeferredRegister<Codec<? extends IGlobalLootModifier>> MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS,
                    "solslevelingsystem");

    /**
     * CODEC.get() in codec() works only after that registry event has filled the entry.
     */
    private static final RegistryObject<Codec<FortuneLootModifier>> CODEC =
            MODIFIERS.register("fortune_bonus_roll", () -> RecordCodecBuilder.create(instance ->
                    codecStart(instance).apply(instance, FortuneLootModifier::new)));

    private FortuneLootModifier(LootItemCondition[] conditions) { super(conditions); }

    public static void register(IEventBus modEventBus) { MODIFIERS.register(modEventBus); }

    @Override @NotNull
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // When FortuneLootOwnership says this system does not own the roll, the drops pass through
        // untouched.
        if (!FortuneLootOwnership.shouldLevelingApplyLootRoll()) return generatedLoot;
        double bonusChance = FortuneLootScaling.bonusRollChance(context.m_78945_());
        // A non-positive chance skips the roll outright; otherwise the draw must fall below it, so
        // with bonusChance 0.25 a draw of 0.3 returns unchanged and a draw of 0.1 goes on to roll.
        if (bonusChance <= 0.0 || context.m_230907_().m_188500_() >= bonusChance) return generatedLoot;
        ResourceLocation tableId = context.getQueriedLootTableId();
        // Without a real table id there is no table to look up, so nothing extra is added.
        if (tableId.equals(LootTableIdCondition.UNKNOWN_LOOT_TABLE)) return generatedLoot;
        LootTable table = context.m_278643_().m_278676_(tableId);
        // The same table is rolled again with the same context, and each stack it yields is
        // appended through generatedLoot::add, so the first roll's drops stay and the bonus drops
        // follow them.
        table.m_79131_(context, LootTable.m_246283_(context.m_78952_(), generatedLoot::add));
        return generatedLoot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}
