package com.pelnera.levelingsystem.game;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.neoforge1211.capability.PlayerProgressCapability;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import standin.StandinGame;

/** The stand-in game started from code, in a run folder, driven by the same actions a user types. */
public final class GameSession {
    private final List<String> lines = new ArrayList<>();
    private final StandinGame game;

    public GameSession(Path runDir, String playerName, String... otherMods) throws Exception {
        game = StandinGame.start(runDir, playerName, lines::add, otherMods);
    }

    /** Runs the actions and returns what the game printed meanwhile. */
    public List<String> run(String... actions) {
        int from = lines.size();
        Arrays.stream(actions).forEach(game::act);
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** Spawns a mob ("zombie", "zombie spawner") and returns its entity id (ids run on across sessions in one JVM). */
    public String spawn(String type) {
        List<String> printed = run("spawn " + type);
        String line = printed.get(printed.size() - 1);
        return line.substring(line.lastIndexOf('#') + 1);
    }

        public StandinGame game() {
        return game;
    }

    public ServerPlayer player() {
        return game.player();
    }

    public PlayerProgressData data() {
        return PlayerProgressCapability.get(game.player()).orElseThrow();
    }
}
