// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An entity with health, attributes, effects and equipment. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    protected boolean onClimbable;
    protected boolean fallFlying;
    protected boolean sleeping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // Attributes

    /** The entity's instance of the attribute, made with the attribute's default base on first use. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getBaseValue();
    }

    // Health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** The heal event first (cancellable, may change the amount), then the health. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        amount = event.isCanceled() ? 0.0F : event.getAmount();
        if (amount > 0.0F && health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, Math.min(amount, getMaxAbsorption()));
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    /**
     * A hit, in the game's order: the incoming damage event (cancellable, may change the amount),
     * armor wear and reduction, the damage pre event, absorption then health, the damage post
     * event, and death at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || level().isClientSide()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled() || incoming.getAmount() <= 0.0F) {
            return false;
        }
        amount = incoming.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
        }
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            hurtArmor(source, amount);
            amount = damageAfterArmor(amount);
        }
        amount = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        if (amount > 0.0F) {
            float absorbed = Math.min(absorptionAmount, amount);
            setAbsorptionAmount(absorptionAmount - absorbed);
            setHealth(health - (amount - absorbed));
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Armor and toughness reduce the damage as the game computes it. */
    private float damageAfterArmor(float amount) {
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float breakdown = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor - amount / breakdown, armor * 0.2F);
        return amount * (1.0F - Math.min(20.0F, effective) / 25.0F);
    }

    /**
     * Death: the death event (a cancel keeps the entity alive), then the loot and experience drops
     * with their events; a mob is removed, a player stays until it respawns.
     */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : deathLoot(source)) {
            drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
        int experience = getExperienceReward();
        if (experience > 0 && getLastHurtByMob() instanceof Player) {
            LivingExperienceDropEvent drop = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, experience));
            if (!drop.isCanceled() && drop.getDroppedExperience() > 0) {
                ((Player) getLastHurtByMob()).giveExperiencePoints(drop.getDroppedExperience());
            }
        }
        if (!(this instanceof Player)) {
            discard();
        }
    }

    /** What the entity's loot table gives; plain living entities drop nothing. */
    protected List<ItemStack> deathLoot(DamageSource source) {
        return List.of();
    }

    /** Experience dropped on a player kill. */
    protected int getExperienceReward() {
        return 0;
    }

    /** Wears the armor when a hit lands; plain living entities wear nothing. */
    protected void hurtArmor(DamageSource source, float damage) {
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = tickCount;
    }

    /** The entity credited with a kill: the last attacker, if any. */
    public LivingEntity getKillCredit() {
        return lastHurtByMob;
    }

    // Effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    /** Adds the effect, or merges it into the one already there; true when something changed. */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance existing = activeEffects.get(instance.getEffect());
        if (existing == null) {
            activeEffects.put(instance.getEffect(), instance);
            return true;
        }
        return existing.update(instance);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    // Equipment and item use

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the slot; the old stack's attribute modifiers go and the new one's apply. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = equipment.put(slot, stack);
        if (old != null) {
            old.getAttributeModifiers().modifiers().stream().filter(entry -> entry.slot().test(slot))
                    .forEach(entry -> getAttribute(entry.attribute()).removeModifier(entry.modifier()));
        }
        stack.getAttributeModifiers().modifiers().stream().filter(entry -> entry.slot().test(slot))
                .forEach(entry -> getAttribute(entry.attribute()).addOrUpdateTransientModifier(entry.modifier()));
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    /** Starts using the item in the hand for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        useItemRemaining = useItem.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    // Movement states

    public boolean onClimbable() {
        return onClimbable;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    /** Jumps: an upward speed of 0.42 blocks a tick. */
    public void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
    }

    /** Counts down the effects (applying them when due) and the item in use. */
    @Override
    public void tick() {
        super.tick();
        for (MobEffectInstance effect : java.util.List.copyOf(activeEffects.values())) {
            if (!effect.tick(this)) {
                activeEffects.remove(effect.getEffect(), effect);
            }
        }
        if (isUsingItem() && --useItemRemaining <= 0) {
            stopUsingItem();
        }
    }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        return tag;
    }
}
