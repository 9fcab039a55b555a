package com.pelnera.levelingsystem.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.AptitudeIds;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.game.GameSession;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;
import com.pelnera.levelingsystem.neoforge1211.progression.LevelingService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25: the inspect view, another player's screen, read-only. */
class InspectViewTest {
    private static final String DISABLED = "#FF596869";

    /**
     * J25: inspecting another player (level 7, Vitality 3) opens their screen with the rank
     * controls disabled, no Confirm and a read-only footer; clicks on - and + change nothing.
     */
    @Test
    void inspectingAnotherPlayerOpensTheirScreenReadOnly(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Inspector");
        ServerPlayer target = join(session, "Inspected");
        session.run("/sol leveling admin setlevel Inspected 7");
        PlayerProgressData targetData = PlayerProgressCapability.get(target).orElseThrow();
        AptitudeAllocation built = AptitudeAllocation.sanitized(Map.of(AptitudeIds.HP, 3), 50);
        LevelingService.INSTANCE.commitFreeAllocation(target, built, targetData.getRevision());
        session.run("/sol leveling inspect Inspected");

        List<String> frame = session.run("screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Inspected", "Level 7/50", "Player Level 7/50")),
                frame.toString());
        frame = session.run(Drawn.click(frame, "Aptitudes"), "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 3/50", "Read-only view")), frame.toString());
        assertTrue(Drawn.texts(frame, "+").stream().allMatch(line -> line.contains(DISABLED))
                && Drawn.texts(frame, "-").stream().allMatch(line -> line.contains(DISABLED)), frame.toString());
        assertFalse(Drawn.strings(frame).contains("Confirm"));

        String minus = Drawn.clickOn(Drawn.texts(frame, "-").get(0));
        String plus = Drawn.clickOn(Drawn.texts(frame, "+").get(1));
        frame = session.run(minus, "press escape", plus, "press escape", "screen");
        assertTrue(Drawn.strings(frame).containsAll(List.of("Rank 3/50", "Rank 0/50", "Points: 15")), frame.toString());
        assertFalse(Drawn.strings(frame).stream().anyMatch(text -> text.contains("->")), frame.toString());
        assertEquals(built, targetData.getAllocation());
        assertEquals(0, session.data().getAllocation().spent());
    }

    /** Another player joins beside the first, as the game joins a player. */
    private static ServerPlayer join(GameSession session, String name) {
        MinecraftServer server = session.game().server();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        player.setPos(0.5, 64.0, 3.5);
        player.setOnGround(true);
        server.getPlayerList().add(player);
        server.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }
}
