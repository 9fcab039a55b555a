/*
 * Wires the leveling mod into Forge at load time. A single guarded init call registers the common
 * and client config files. It hooks mod-bus listeners for setup, capabilities, loot modifiers and
 * sounds, and game-bus listeners for server start and stop. It then sets up networking, installs
 * LevelingService.INSTANCE as the provider behind LevelingApi, and registers each event handler
 * class on the game bus. The start and stop listeners share state only through
 * LimitBreakerHandler's stopping flag.
 */
package com.pelnera.levelingsystem.forge1201;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.forge1201.command.LevelingCommands;
import com.pelnera.levelingsystem.forge1201.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.forge1201.config.LevelingClientConfig;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1201.event.AptitudeEffectHandler;
import com.pelnera.levelingsystem.forge1201.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.forge1201.event.DefensePassiveHandler;
import com.pelnera.levelingsystem.forge1201.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.forge1201.event.FatefulStrikeHandler;
import com.pelnera.levelingsystem.forge1201.event.IntellectPassiveHandler;
import com.pelnera.levelingsystem.forge1201.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1201.event.LuckPassiveHandler;
import com.pelnera.levelingsystem.forge1201.event.PlayerProgressEventHandler;
import com.pelnera.levelingsystem.forge1201.event.VitalityPassiveHandler;
import com.pelnera.levelingsystem.forge1201.loot.FortuneLootModifier;
import com.pelnera.levelingsystem.forge1201.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1201.passive.HandMiningHandler;
import com.pelnera.levelingsystem.forge1201.progression.LevelingService;
import com.pelnera.levelingsystem.forge1201.registry.LevelingSounds;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class LevelingServerBootstrap {
    /**
     * Set under the class lock in init. It keeps a second call from repeating the registrations,
     * which would attach every listener and handler twice.
     */
    private static boolean initialized;

    private LevelingServerBootstrap() {
    }

    /**
     * Being synchronized, together with the flag, makes concurrent or repeated calls return
     * without registering anything; only the first call does any work.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // COMMON values are loaded on both sides, while CLIENT values apply only to the client
        // side. The given file names are the ones written to the config folder.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LevelingCommonConfig.SPEC, "solslevelingsystem-common.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, LevelingClientConfig.SPEC, "solslevelingsystem-client.toml");

        // Listeners added here receive mod lifecycle events such as setup and capability
        // registration. Passing the bus to FortuneLootModifier and LevelingSounds lets them attach
        // their own registrations to it.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        FortuneLootModifier.register(modEventBus);
        modEventBus.addListener(LevelingServerBootstrap::commonSetup);
        modEventBus.addListener(LevelingServerBootstrap::registerCapabilities);
        LevelingSounds.register(modEventBus);
        MinecraftForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStopping);
        MinecraftForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStarting);
        LevelingNetwork.init();
        LevelingApi.installProvider(LevelingService.INSTANCE);
        // Passing a Class registers that class's static @SubscribeEvent methods on the game bus,
        // so no handler instances are created.
        MinecraftForge.EVENT_BUS.register(PlayerProgressEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CombatProgressionHandler.class);
        MinecraftForge.EVENT_BUS.register(AptitudeEffectHandler.class);
        MinecraftForge.EVENT_BUS.register(VitalityPassiveHandler.class);
        MinecraftForge.EVENT_BUS.register(DefensePassiveHandler.class);
        MinecraftForge.EVENT_BUS.register(DexterityPassiveHandler.class);
        MinecraftForge.EVENT_BUS.register(IntellectPassiveHandler.class);
        MinecraftForge.EVENT_BUS.register(LuckPassiveHandler.class);
        MinecraftForge.EVENT_BUS.register(LimitBreakerHandler.class);
        MinecraftForge.EVENT_BUS.register(FatefulStrikeHandler.class);
        MinecraftForge.EVENT_BUS.register(HandMiningHandler.class);
        MinecraftForge.EVENT_BUS.register(LevelingCommands.class);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the bridge check to the main thread after the parallel mod setup
        // phase, so it does not run concurrently with other mods' setup.
        event.enqueueWork(SolsRelicCritBridge::validateInstalledSurface);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Registering the type lets PlayerProgressData be attached to players and looked up as a
        // capability.
        event.register(PlayerProgressData.class);
    }

    private static void serverStopping(ServerStoppingEvent event) {
        // Raises the flag so LimitBreakerHandler can tell that the server is shutting down.
        LimitBreakerHandler.setServerStopping(true);
    }

    private static void serverStarting(ServerStartingEvent event) {
        // Clears the flag on each start, so a server started again in the same process does not
        // inherit the stopping state left by the previous one.
        LimitBreakerHandler.setServerStopping(false);
    }
}
