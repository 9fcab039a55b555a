// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import net.minecraft.world.level.Level;

/** A mob: a living entity with a target and an experience reward. */
public abstract class Mob extends LivingEntity {
    protected int xpReward;
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /** The mob's loot table, entities/<type>, rolled with the killing player's luck. */
    @Override
    protected List<ItemStack> deathLoot(DamageSource source) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath());
        Registry<LootTable> tables = Registry.lookup(Registries.LOOT_TABLE);
        LootTable table = tables == null ? null : tables.get(id);
        if (table == null || !(level() instanceof ServerLevel serverLevel)) {
            return List.of();
        }
        float luck = source.getEntity() instanceof Player player ? (float) player.getAttributeValue(Attributes.LUCK) : 0.0F;
        return table.getRandomItems(new LootContext(serverLevel, luck, level().getRandom(), id));
    }

    @Override
    protected int getExperienceReward() {
        return xpReward;
    }
}
