// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes damage sources of the game's damage types. */
public class DamageSources {
    private static final Map<String, String> MESSAGE_IDS = Map.ofEntries(
            Map.entry("dragon_breath", "dragonBreath"), Map.entry("out_of_world", "outOfWorld"),
            Map.entry("generic_kill", "genericKill"), Map.entry("indirect_magic", "indirectMagic"),
            Map.entry("in_wall", "inWall"), Map.entry("mob_attack", "mob"), Map.entry("player_attack", "player"),
            Map.entry("sweet_berry_bush", "sweetBerryBush"));
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> types = new ConcurrentHashMap<>();

    /** The holder of a damage type; its message id is the vanilla one (the path for most types). */
    public Holder<DamageType> type(ResourceKey<DamageType> key) {
        return types.computeIfAbsent(key, k -> {
            String path = k.location().getPath();
            float exhaustion = path.equals("starve") || path.equals("out_of_world") || path.equals("generic_kill") ? 0.0F : 0.1F;
            return new Holder.Reference<>(k, new DamageType(MESSAGE_IDS.getOrDefault(path, path), exhaustion));
        });
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        return new DamageSource(type(key), directEntity, causingEntity);
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource wither() {
        return source(DamageTypes.WITHER);
    }

    public DamageSource arrow(net.minecraft.world.entity.projectile.AbstractArrow arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }
}
