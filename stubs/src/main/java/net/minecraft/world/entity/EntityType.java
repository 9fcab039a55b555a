// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

/** A kind of entity: its category, size and how to make one; registered in BuiltInRegistries.ENTITY_TYPE. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", ThrownEnderpearl::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<EvokerFangs> EVOKER_FANGS = register("evoker_fangs", EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", AreaEffectCloud::new, MobCategory.MISC, 6.0F, 0.5F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    /**
     * A plain anonymous Mob, while the game's dragon type makes an EnderDragon with its own parts
     * and behaviour.
     */
    public static final EntityType<Mob> ENDER_DRAGON = register("ender_dragon", (type, level) -> new Mob(type, level) { }, MobCategory.MONSTER, 16.0F, 8.0F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new EntityType<>(factory, category, width, height));
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.isInTag(tag, this);
    }

    /** A new entity of this type in the level, or null for a type that cannot be made this way. */
    public T create(Level level) {
        // No feature-flag check here; the game's create returns null when the type's features are
        // disabled in the level.
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
