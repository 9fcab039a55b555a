// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels (overworld, nether, end), the online players, the commands, the game
 * rules, the tick count and the world folder. The thread that creates it is the server thread;
 * work handed to execute() from another thread runs at the start of the next tick.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean pvp = true;

    /** worldFolder may be null for a world that is never saved. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> dimension : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dimension, new ServerLevel(this, dimension));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder == null ? null : worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, or queues it for the next tick from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One server tick: queued tasks, then every level, then ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        for (ServerLevel level : getAllLevels()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every level's dirty saved data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) {
            level.save();
        }
        return true;
    }
}
