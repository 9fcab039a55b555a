// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.damagesource;

/** A kind of damage: the id its death messages use and the hunger a hit costs. */
public record DamageType(String msgId, float exhaustion) {
}
