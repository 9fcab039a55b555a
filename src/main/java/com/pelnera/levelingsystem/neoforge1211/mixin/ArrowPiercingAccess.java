package com.pelnera.levelingsystem.neoforge1211.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the arrow's private pierce-level setter to the Range mastery passives.
 */
@Mixin(AbstractArrow.class)
public interface ArrowPiercingAccess {

    @Invoker("setPierceLevel")
    void solsLeveling$setPierceLevel(byte pierceLevel);
}
