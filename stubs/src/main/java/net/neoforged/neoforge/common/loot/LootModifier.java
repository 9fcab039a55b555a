// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot modifier that applies only when all its conditions pass. */
public abstract class LootModifier implements net.neoforged.neoforge.common.loot.IGlobalLootModifier {
    /** The "conditions" array (only an empty one can be read: no condition types exist here). */
    private static final Codec<LootItemCondition[]> CONDITIONS_CODEC = Codec.of(LootModifier::readConditions,
            LootModifier::writeConditions);

    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditions) {
        this.conditions = conditions;
    }

    /** Starts a record codec with the common "conditions" field. */
    protected static <T extends LootModifier> RecordCodecBuilder.P1<T, LootItemCondition[]> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        return instance.group(CONDITIONS_CODEC.fieldOf("conditions").forGetter(modifier -> modifier.conditions));
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) {
                return generatedLoot;
            }
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    private static LootItemCondition[] readConditions(JsonElement json) {
        JsonArray array = json.getAsJsonArray();
        if (!array.isEmpty()) {
            throw new IllegalArgumentException("Loot conditions are not supported here: " + array);
        }
        return new LootItemCondition[0];
    }

    private static JsonElement writeConditions(LootItemCondition[] conditions) {
        return new JsonArray();
    }
}
