// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Some of the game's items, registered in BuiltInRegistries.ITEM under their vanilla ids. */
public class Items {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().useAnimation(UseAnim.EAT, 32)));
    public static final Item CHORUS_FRUIT = register("chorus_fruit",
            new Item(new Item.Properties().useAnimation(UseAnim.EAT, 32)));
    public static final Item POTION = register("potion",
            new Item(new Item.Properties().stacksTo(1).useAnimation(UseAnim.DRINK, 32)));
    public static final Item SHIELD = register("shield",
            new Item(new Item.Properties().durability(336).useAnimation(UseAnim.BLOCK, 72000)));
    /**
     * Tools and weapons here carry only durability and the main-hand attack damage and speed
     * modifiers; the game's mining speeds and tool rules are absent.
     */
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(tool(250, 5.0, -2.4)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(tool(1561, 6.0, -2.4)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(tool(2031, 7.0, -2.4)));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(tool(250, 8.0, -3.1)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(tool(1561, 8.0, -3.0)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new DiggerItem(tool(250, 3.0, -2.8)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(tool(1561, 4.0, -2.8)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new DiggerItem(tool(250, 3.5, -3.0)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(tool(250, 8.0, -2.9)));
    public static final Item IRON_HELMET = register("iron_helmet", armor(ArmorItem.Type.HELMET, 165, 2.0));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(ArmorItem.Type.CHESTPLATE, 240, 6.0));
    public static final Item IRON_LEGGINGS = register("iron_leggings", armor(ArmorItem.Type.LEGGINGS, 225, 5.0));
    public static final Item IRON_BOOTS = register("iron_boots", armor(ArmorItem.Type.BOOTS, 195, 2.0));
    /**
     * Like the ender pearl, potion and chorus fruit above, this is a plain item here that does
     * nothing when used, unlike in the game.
     */
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    /** A hand-held tool or weapon: its durability, and the attack damage and speed it adds in the main hand. */
    private static Item.Properties tool(int durability, double attackDamage, double attackSpeed) {
        return new Item.Properties().durability(durability).attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, add(BASE_ATTACK_DAMAGE_ID, attackDamage), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, add(BASE_ATTACK_SPEED_ID, attackSpeed), EquipmentSlotGroup.MAINHAND)
                .build());
    }

    private static Item armor(ArmorItem.Type type, int durability, double armor) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.name().toLowerCase());
        Holder<Attribute> attribute = Attributes.ARMOR;
        EquipmentSlotGroup group = EquipmentSlotGroup.valueOf(type.getSlot().name());
        return new ArmorItem(type, new Item.Properties().durability(durability)
                .attributes(ItemAttributeModifiers.builder().add(attribute, add(id, armor), group).build()));
    }

    private static AttributeModifier add(ResourceLocation id, double amount) {
        return new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE);
    }
}
