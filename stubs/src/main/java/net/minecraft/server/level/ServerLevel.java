// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** A level run by the server: its saved data, entity lookup by UUID, particles and ticking. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.getGameRules(), false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage(root == null ? null : dimensionFolder(root, dimension).resolve("data"));
    }

    private static Path dimensionFolder(Path root, ResourceKey<Level> dimension) {
        if (dimension.equals(OVERWORLD)) {
            return root;
        }
        if (dimension.equals(NETHER)) {
            return root.resolve("DIM-1");
        }
        if (dimension.equals(END)) {
            return root.resolve("DIM1");
        }
        return root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Particles are shown to nobody here; returns the number of players they would be sent to. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    /** One game tick: time moves on (day time only with the daylight rule) and every entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved() && entity.level() == this) {
                entity.tick();
            }
        }
    }

    /** Writes the level's dirty saved data. */
    public void save() {
        dataStorage.save();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
