/*
 * Wires the mod into NeoForge once per process: it registers the common and client config files,
 * adds registrations on the mod bus for the loot modifier, player capability, sounds and
 * networking, installs LevelingService as the LevelingApi provider, and registers the handler
 * classes and commands on the game event bus. A common-setup listener queues the relic crit bridge
 * check. Server starting and stopping listeners set and clear a static flag on
 * LimitBreakerHandler.
 */
package com.pelnera.levelingsystem.neoforge1211;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.neoforge1211.capability.LegacyForgeProgressImporter;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.neoforge1211.command.LevelingCommands;
import com.pelnera.levelingsystem.neoforge1211.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingClientConfig;
import com.pelnera.levelingsystem.neoforge1211.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.neoforge1211.event.AptitudeEffectHandler;
import com.pelnera.levelingsystem.neoforge1211.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.neoforge1211.event.DefensePassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.FatefulStrikeHandler;
import com.pelnera.levelingsystem.neoforge1211.event.IntellectPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.neoforge1211.event.LuckPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.event.MasteryNodeHandler;
import com.pelnera.levelingsystem.neoforge1211.event.PlayerProgressEventHandler;
import com.pelnera.levelingsystem.neoforge1211.event.VitalityPassiveHandler;
import com.pelnera.levelingsystem.neoforge1211.loot.FortuneLootModifier;
import com.pelnera.levelingsystem.neoforge1211.network.LevelingNetwork;
import com.pelnera.levelingsystem.neoforge1211.passive.HandMiningHandler;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;
import com.pelnera.levelingsystem.neoforge1211.registry.LevelingSounds;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class LevelingServerBootstrap {
    /**
     * Guard for init; it is only read and written inside the synchronized init, so the class lock
     * orders every access.
     */
    private static boolean initialized;

    private LevelingServerBootstrap() {}

    /**
     * The flag together with synchronized makes every call after the first a no-op. Without it, a
     * second call would register the config files again and add each bus listener and handler
     * class a second time.
     */
    public static synchronized void init(IEventBus modEventBus, ModContainer modContainer) {
        if (initialized) return;
        initialized = true;
        modContainer.registerConfig(ModConfig.Type.COMMON, LevelingCommonConfig.SPEC, "solslevelingsystem-common.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, LevelingClientConfig.SPEC, "solslevelingsystem-client.toml");
        modEventBus.addListener(LevelingServerBootstrap::commonSetup);
        FortuneLootModifier.register(modEventBus);
        PlayerProgressCapability.register(modEventBus);
        LevelingSounds.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStopping);
        NeoForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStarting);
        LevelingNetwork.init(modEventBus);
        // The provider is installed before the game-bus handlers are registered, so the provider
        // is already in place by the time any of those handlers can receive a game event.
        LevelingApi.installProvider(LevelingService.INSTANCE);
        NeoForge.EVENT_BUS.register(PlayerProgressEventHandler.class);
        NeoForge.EVENT_BUS.register(LegacyForgeProgressImporter.class);
        NeoForge.EVENT_BUS.register(CombatProgressionHandler.class);
        NeoForge.EVENT_BUS.register(MasteryNodeHandler.class);
        NeoForge.EVENT_BUS.register(AptitudeEffectHandler.class);
        NeoForge.EVENT_BUS.register(VitalityPassiveHandler.class);
        NeoForge.EVENT_BUS.register(DefensePassiveHandler.class);
        NeoForge.EVENT_BUS.register(DexterityPassiveHandler.class);
        NeoForge.EVENT_BUS.register(IntellectPassiveHandler.class);
        NeoForge.EVENT_BUS.register(LuckPassiveHandler.class);
        NeoForge.EVENT_BUS.register(LimitBreakerHandler.class);
        NeoForge.EVENT_BUS.register(FatefulStrikeHandler.class);
        NeoForge.EVENT_BUS.register(HandMiningHandler.class);
        NeoForge.EVENT_BUS.register(LevelingCommands.class);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the surface check until after the parallel setup phase and runs it on
        // the main thread.
        event.enqueueWork(() -> SolsRelicCritBridge.validateInstalledSurface());
    }

    private static void serverStopping(ServerStoppingEvent event) {
        // The flag is static, so it outlives a server in the same JVM, for example when an
        // integrated server stops and another world is opened.
        LimitBreakerHandler.setServerStopping(true);
    }

    private static void serverStarting(ServerStartingEvent event) {
        // Clearing the flag on start undoes the true value left by a previous stop in this
        // process.
        LimitBreakerHandler.setServerStopping(false);
    }
}
