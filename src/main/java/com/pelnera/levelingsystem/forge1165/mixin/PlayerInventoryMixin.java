/*
 * Lets DefensePassiveHandler veto armor damage on a player inventory. At the head of the
 * inventory's armor-damage method, it passes the inventory's field_70458_d, the damage source and
 * the amount to hurtArmor. A true result cancels the method, so the normal armor wear for that hit
 * is skipped. A false result lets the method run unchanged. The hurtArmor and func_234563_a_
 * variants form a group that must match exactly once.
 */
package com.pelnera.levelingsystem.forge1165.mixin;

import com.pelnera.levelingsystem.forge1165.event.DefensePassiveHandler;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerInventory.class)
public abstract class PlayerInventoryMixin {
    @Inject(
            method = "hurtArmor(Lnet/minecraft/util/DamageSource;F)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingTemperedArmor",
            min = 1,
            max = 1
    )
    private void solsLeveling$officialTemperedArmor(
            DamageSource damageSource,
            float damage,
            CallbackInfo callbackInfo
    ) {
        // The field is read from the inventory instance being mixed into, reached through the cast
        // via Object, because the mixin class has no such field itself.
        if (DefensePassiveHandler.hurtArmor(
                ((PlayerInventory) (Object) this).field_70458_d,
                damageSource,
                damage
        )) {
            // Cancelling at HEAD skips the whole target body, so none of its armor damage is
            // applied for this call.
            callbackInfo.cancel();
        }
    }

    @Inject(
            method = "func_234563_a_(Lnet/minecraft/util/DamageSource;F)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(
            name = "solsLevelingTemperedArmor",
            min = 1,
            max = 1
    )
    private void solsLeveling$srgTemperedArmor(
            DamageSource damageSource,
            float damage,
            CallbackInfo callbackInfo
    ) {
        if (DefensePassiveHandler.hurtArmor(
                ((PlayerInventory) (Object) this).field_70458_d,
                damageSource,
                damage
        )) {
            callbackInfo.cancel();
        }
    }
}
