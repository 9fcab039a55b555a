/*
 * Defines the per-player progression attachment and the helpers that reach it. The attachment type
 * goes through a deferred register, which register must attach to the mod event bus. After that,
 * PLAYER_PROGRESS resolves to a serializable type that is copied across death. The helpers get,
 * getExisting and install wrap getData, getExistingData and setData, and ProgressAttachment saves
 * and loads the wrapped PlayerProgressData through ProgressNbtCodec.
 */
package com.pelnera.levelingsystem.neoforge1211.capability;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class PlayerProgressCapability {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("solslevelingsystem", "player_progress");

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "solslevelingsystem");

    /**
     * ProgressAttachment::new is the default factory, so a new attachment starts with empty
     * PlayerProgressData. copyOnDeath carries progression over to the respawned player entity.
     */
    public static final Supplier<AttachmentType<ProgressAttachment>> PLAYER_PROGRESS =
            ATTACHMENTS.register("player_progress",
                    () -> AttachmentType.serializable(ProgressAttachment::new).copyOnDeath().build());

    private PlayerProgressCapability() {
    }

    /**
     * Must be called with the mod event bus, or the PLAYER_PROGRESS supplier never receives a
     * registered value.
     */
    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    /**
     * getData creates and attaches a default attachment when none exists, so for a non-null player
     * this result is never empty. Use getExisting to check without creating one.
     */
    public static Optional<PlayerProgressData> get(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(player.getData(PLAYER_PROGRESS).data());
    }

    /**
     * Unlike get, this leaves the player unchanged and yields empty when no attachment has been
     * created or loaded.
     */
    public static Optional<PlayerProgressData> getExisting(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return player.getExistingData(PLAYER_PROGRESS).map(ProgressAttachment::data);
    }

    /**
     * Replaces any existing attachment. The given object is held directly rather than copied, so
     * later changes to it show up on the player.
     */
    public static void install(Player player, PlayerProgressData data) {
        player.setData(PLAYER_PROGRESS, new ProgressAttachment(data));
    }

    public static final class ProgressAttachment implements INBTSerializable<CompoundTag> {
        private final PlayerProgressData data;

        public ProgressAttachment() {
            this(new PlayerProgressData());
        }

        /**
         * The wrapped instance is final, and deserializeNBT fills it in place instead of swapping
         * in a new object.
         */
        public ProgressAttachment(PlayerProgressData data) {
            this.data = data;
        }

        public PlayerProgressData data() {
            return data;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            return ProgressNbtCodec.write(data);
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
            // Reads into the existing object using the configured aptitude, player and mastery
            // caps, the same ones the legacy importer passes.
            ProgressNbtCodec.read(data, tag, LevelingCommonConfig.aptitudeCap(),
                    LevelingCommonConfig.playerCap(), LevelingCommonConfig.masteryCap());
        }
    }
}
