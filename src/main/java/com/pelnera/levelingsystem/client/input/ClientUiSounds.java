/*
 * Plays short UI sounds through the local sound manager for button clicks and vitality passive
 * changes. Every sound goes through play, which wraps it in SimpleSoundInstance.forUI.
 */
package com.pelnera.levelingsystem.client.input;

import com.pelnera.levelingsystem.core.passive.VitalityPassiveAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class ClientUiSounds {
    private ClientUiSounds() {}
    public static void click() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.22F);
    }
    /**
     * Only UPGRADE and DOWNGRADE produce a sound. Any other value, including null, plays nothing.
     */
    public static void passiveChange(VitalityPassiveAction action) {
        if (action == VitalityPassiveAction.UPGRADE) {
            play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.25F, 0.35F);
        } else if (action == VitalityPassiveAction.DOWNGRADE) {
            play(SoundEvents.UI_BUTTON_CLICK.value(), 0.7F, 0.32F);
        }
    }
    /**
     * Takes pitch before volume, matching the argument order of forUI.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }
}
