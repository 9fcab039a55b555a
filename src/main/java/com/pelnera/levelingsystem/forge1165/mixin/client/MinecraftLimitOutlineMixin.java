/*
 * Forces the client's entity-glow check to return true for every entity that
 * ClientLimitOutline.shouldOutline selects, by injecting at the head of the method under both of
 * its names. Both injections call authorize. The shared group demands that at least one binds,
 * while require = 0 keeps either from failing on its own.
 */
package com.pelnera.levelingsystem.forge1165.mixin.client;

import com.pelnera.levelingsystem.client.state.ClientLimitOutline;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes entities selected by {@link ClientLimitOutline#shouldOutline(Entity)} appear glowing.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftLimitOutlineMixin {

    /** Official mapping target for the glow check. */
    @Inject(
            method = "shouldEntityAppearGlowing",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingLimitOutline", min = 1, max = 2)
    private void solsLeveling$officialLimitOutline(
            Entity entity, CallbackInfoReturnable<Boolean> callback) {
        authorize(entity, callback);
    }

    /** SRG mapping target for the Forge runtime. */
    @Inject(
            method = "func_238206_b_",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    @Group(name = "solsLevelingLimitOutline", min = 1, max = 2)
    private void solsLeveling$srgLimitOutline(
            Entity entity, CallbackInfoReturnable<Boolean> callback) {
        authorize(entity, callback);
    }

    private static void authorize(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        // When shouldOutline is false the callback is left untouched, so the original glow logic
        // runs and can still return true for its own reasons.
        if (ClientLimitOutline.shouldOutline(entity)) {
            // Setting a return value on a cancellable callback cancels the rest of the original
            // method.
            callback.setReturnValue(Boolean.TRUE);
        }
    }
}
