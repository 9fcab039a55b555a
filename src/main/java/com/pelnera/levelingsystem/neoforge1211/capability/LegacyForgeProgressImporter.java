/*
 * Imports progression saved by the older Forge capability into the NeoForge attachment when a
 * player's save file is loaded. On PlayerEvent.LoadFromFile, loadFromFile skips players who
 * already carry the attachment and reads the raw compressed player file. It then decodes the
 * nested tag returned by extractLegacyProgress with ProgressNbtCodec and installs the result
 * through PlayerProgressCapability.
 */
package com.pelnera.levelingsystem.neoforge1211.capability;

import com.pelnera.levelingsystem.SolsLevelingSystem;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class LegacyForgeProgressImporter {
    static final String LEGACY_CAPABILITY_ID = "solslevelingsystem:player_progress";
    /**
     * This is 64 MiB (64 × 1024 × 1024 = 67,108,864 bytes). It skips oversized files before any
     * read and is also the quota handed to NbtAccounter during decompression.
     */
    private static final long MAX_PLAYER_FILE_BYTES = 64L * 1024L * 1024L;

    private LegacyForgeProgressImporter() {
    }

    @SubscribeEvent
    public static void loadFromFile(PlayerEvent.LoadFromFile event) {
        Player player = event.getEntity();
        // Players who already have the attachment keep it, so the legacy file is read only when
        // none is present and existing progress is never replaced here.
        if (player.hasData(PlayerProgressCapability.PLAYER_PROGRESS.get())) {
            return;
        }

        // Read the raw player file to find progression stored by the old Forge capability
        Path playerFile = event.getPlayerDirectory().toPath().resolve(event.getPlayerUUID() + ".dat");
        try {
            // A missing file or one over the size limit returns quietly, without a warning.
            if (!Files.isRegularFile(playerFile) || Files.size(playerFile) > MAX_PLAYER_FILE_BYTES) {
                return;
            }
            CompoundTag root = NbtIo.readCompressed(playerFile, NbtAccounter.create(MAX_PLAYER_FILE_BYTES));
            CompoundTag legacy = extractLegacyProgress(root);
            if (legacy == null) {
                return;
            }

            // The data is decoded into a fresh object with the same configured caps that
            // ProgressAttachment.deserializeNBT passes.
            PlayerProgressData imported = new PlayerProgressData();
            ProgressNbtCodec.read(imported, legacy, LevelingCommonConfig.aptitudeCap(),
                    LevelingCommonConfig.playerCap(), LevelingCommonConfig.masteryCap());
            PlayerProgressCapability.install(player, imported);
            SolsLevelingSystem.LOGGER.info("Imported Forge 1.20.1 progression for player {}", event.getPlayerUUID());
        } catch (IOException | RuntimeException exception) {
            SolsLevelingSystem.LOGGER.warn("Could not inspect legacy progression for player {}", event.getPlayerUUID(), exception);
        }
    }

    /**
     * Returns a copy of ForgeCaps[LEGACY_CAPABILITY_ID], or null when the root is null or either
     * level is absent or not a compound. The copy keeps the result separate from the parsed root.
     */
    static CompoundTag extractLegacyProgress(CompoundTag playerRoot) {
        if (playerRoot == null || !playerRoot.contains("ForgeCaps", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag forgeCaps = playerRoot.getCompound("ForgeCaps");
        if (!forgeCaps.contains(LEGACY_CAPABILITY_ID, Tag.TAG_COMPOUND)) {
            return null;
        }
        return forgeCaps.getCompound(LEGACY_CAPABILITY_ID).copy();
    }
}
