package com.pelnera.levelingsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.pelnera.levelingsystem.api.LevelingApi;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.Test;

class SolsLevelingSystemTest {

    /** J1: the constructor registers configs, payloads, the API provider and the game-bus handlers. */
    @Test
    void constructionRegistersConfigsPayloadsApiAndHandlers() throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(SolsLevelingSystem.MOD_ID);
        new SolsLevelingSystem(modBus, container);

        List<ModConfig> configs = container.getConfigs();
        assertEquals(2, configs.size());
        assertEquals("solslevelingsystem-common.toml", configs.get(0).getFileName());
        assertEquals(ModConfig.Type.CLIENT, configs.get(1).getType());

        RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
        modBus.post(payloads);
        assertEquals(28, payloads.getRegistrations().size());

        Field provider = LevelingApi.class.getDeclaredField("provider");
        provider.setAccessible(true);
        assertSame(LevelingService.INSTANCE, provider.get(null));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        assertTrue(dispatcher.getRoot().getChildren().stream().anyMatch(node -> node.getName().equals("sol")));
    }
}
