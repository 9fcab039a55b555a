/*
 * Mod entry point that NeoForge constructs with the mod's event bus and container; it passes both
 * to LevelingServerBootstrap.init and then logs the version.
 */
package com.pelnera.levelingsystem;

import com.pelnera.levelingsystem.neoforge1211.LevelingServerBootstrap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin entry point. {@link LevelingServerBootstrap} performs the setup.
 */
@Mod(SolsLevelingSystem.MOD_ID)
public final class SolsLevelingSystem {
    public static final String MOD_ID = "solslevelingsystem";
    public static final String VERSION = "1.1.0";
    public static final Logger LOGGER = LogManager.getLogger("SolsLevelingSystem");

    /**
     * Logging comes after init, so the message appears only if setup returns without throwing.
     */
    public SolsLevelingSystem(IEventBus modEventBus, ModContainer modContainer) {
        LevelingServerBootstrap.init(modEventBus, modContainer);
        LOGGER.info("Initialized Sol's Leveling System {} for NeoForge 1.21.1", VERSION);
    }
}
