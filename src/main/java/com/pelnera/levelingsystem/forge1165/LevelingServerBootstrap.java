/*
 * Sets up the leveling mod once: it registers the common and client configs, hooks lifecycle
 * listeners on the mod and Forge event buses, starts networking, installs the leveling service as
 * the API provider and subscribes the event handler classes. Capability registration and the
 * relic-crit bridge check are deferred to the common setup work queue rather than run inline.
 * Server start and stop only flip a stopping flag on LimitBreakerHandler.
 */
package com.pelnera.levelingsystem.forge1165;

import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.forge1165.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.forge1165.command.LevelingCommands;
import com.pelnera.levelingsystem.forge1165.compat.SolsRelicCritBridge;
import com.pelnera.levelingsystem.forge1165.config.LevelingClientConfig;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.event.AptitudeEffectHandler;
import com.pelnera.levelingsystem.forge1165.event.CombatProgressionHandler;
import com.pelnera.levelingsystem.forge1165.event.DefensePassiveHandler;
import com.pelnera.levelingsystem.forge1165.event.DexterityPassiveHandler;
import com.pelnera.levelingsystem.forge1165.event.FatefulStrikeHandler;
import com.pelnera.levelingsystem.forge1165.event.IntellectPassiveHandler;
import com.pelnera.levelingsystem.forge1165.event.LimitBreakerHandler;
import com.pelnera.levelingsystem.forge1165.event.LuckPassiveHandler;
import com.pelnera.levelingsystem.forge1165.event.MasteryNodeHandler;
import com.pelnera.levelingsystem.forge1165.event.PlayerProgressEventHandler;
import com.pelnera.levelingsystem.forge1165.event.VitalityPassiveHandler;
import com.pelnera.levelingsystem.forge1165.loot.FortuneLootModifier;
import com.pelnera.levelingsystem.forge1165.network.LevelingNetwork;
import com.pelnera.levelingsystem.forge1165.passive.HandMiningHandler;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class LevelingServerBootstrap {
    /**
     * Set to true before any registration runs, so if a later step throws, further init calls
     * still return early and do not retry.
     */
    private static boolean initialized;

    private LevelingServerBootstrap() {
    }

    /**
     * Synchronized together with the flag, so concurrent or repeated calls register the configs,
     * listeners and handlers only once; every call after the first returns at once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Both config specs are registered on every side under fixed file names, the common one
        // and the client one.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                LevelingCommonConfig.SPEC,
                "solslevelingsystem-common.toml"
        );
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT,
                LevelingClientConfig.SPEC,
                "solslevelingsystem-client.toml"
        );

        // Lifecycle events such as FMLCommonSetupEvent arrive on the mod bus, so the loot modifier
        // and commonSetup attach there, while server start and stop listeners go on the global
        // Forge bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        FortuneLootModifier.register(modEventBus);
        modEventBus.addListener(LevelingServerBootstrap::commonSetup);
        MinecraftForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStopping);
        MinecraftForge.EVENT_BUS.addListener(LevelingServerBootstrap::serverStarting);
        LevelingNetwork.init();
        LevelingApi.installProvider(LevelingService.INSTANCE);

        // Each handler is passed as a Class, so Forge subscribes only its static event methods and
        // no handler instance is created.
        MinecraftForge.EVENT_BUS.register(PlayerProgressEventHandler.class);
        MinecraftForge.EVENT_BUS.register(CombatProgressionHandler.class);
        MinecraftForge.EVENT_BUS.register(MasteryNodeHandler.class);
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
        // enqueueWork defers the lambda until parallel setup has finished and runs it on the main
        // thread; the capability is registered before the bridge validation in the same task.
        event.enqueueWork(() -> {
            PlayerProgressCapability.register();
            SolsRelicCritBridge.validateInstalledSurface();
        });
    }

    private static void serverStopping(FMLServerStoppingEvent event) {
        LimitBreakerHandler.setServerStopping(true);
    }

    private static void serverStarting(FMLServerStartingEvent event) {
        // Resetting to false on every start clears a stopping flag left over from an earlier
        // server run in the same process.
        LimitBreakerHandler.setServerStopping(false);
    }
}
