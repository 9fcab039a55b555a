// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.neoforged.neoforge.event.entity.living;

import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Armor pieces are about to lose durability; listeners change the loss per slot. */
public class ArmorHurtEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {
    private final Map<EquipmentSlot, ArmorEntry> armorMap;
    private final DamageSource source;

    public ArmorHurtEvent(Map<EquipmentSlot, ArmorEntry> armorMap, LivingEntity entity, DamageSource source) {
        super(entity);
        this.armorMap = armorMap;
        this.source = source;
    }

    public Map<EquipmentSlot, ArmorEntry> getArmorMap() {
        return armorMap;
    }

    public ItemStack getArmorItemStack(EquipmentSlot slot) {
        ArmorEntry entry = armorMap.get(slot);
        return entry == null ? null : entry.armorItemStack;
    }

    public Float getNewDamage(EquipmentSlot slot) {
        ArmorEntry entry = armorMap.get(slot);
        return entry == null ? 0.0F : entry.newDamage;
    }

    public void setNewDamage(EquipmentSlot slot, float damage) {
        ArmorEntry entry = armorMap.get(slot);
        if (entry != null) {
            entry.newDamage = damage;
        }
    }

    /** One damaged armor stack with its original and current durability loss. */
    public static class ArmorEntry {
        public final ItemStack armorItemStack;
        public final float originalDamage;
        public float newDamage;

        public ArmorEntry(ItemStack armorItemStack, float damage) {
            this.armorItemStack = armorItemStack;
            this.originalDamage = damage;
            this.newDamage = damage;
        }
    }
}
