// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A world: a plain list of entities (players among them), a map of placed blocks (air elsewhere),
 * game and day time, a random source and the game rules.
 */
public abstract class Level {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    private static final int MIN_BUILD_HEIGHT = -64;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RandomSource random = RandomSource.create();
    private final GameRules gameRules;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, GameRules gameRules, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = new DimensionType(dimension.equals(OVERWORLD));
        this.gameRules = gameRules;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    // Entities

    /** Adds the entity unless a listener of EntityJoinLevelEvent cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entity.setLevel(this);
        synchronized (entities) {
            if (!entities.contains(entity)) {
                entities.add(entity);
            }
        }
        return true;
    }

    /** The entities still in the level (removed ones are dropped). */
    public List<Entity> getAllEntities() {
        synchronized (entities) {
            entities.removeIf(Entity::isRemoved);
            return new ArrayList<>(entities);
        }
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // Blocks

    public BlockState getBlockState(BlockPos pos) {
        synchronized (blocks) {
            return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /** Places the state (air removes the block); flags are accepted as the game's and not used. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        synchronized (blocks) {
            if (state.isAir()) {
                return blocks.remove(pos) != null;
            }
            return blocks.put(pos.immutable(), state) != state;
        }
    }

    /** The first y above the highest block in the column, or the bottom of the world when it is empty. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = MIN_BUILD_HEIGHT;
        synchronized (blocks) {
            for (BlockPos pos : blocks.keySet()) {
                if (pos.getX() == x && pos.getZ() == z) {
                    top = Math.max(top, pos.getY() + 1);
                }
            }
        }
        return top;
    }

    /** Sky light where the sky is open above (15 by day, 4 by night), else 0; blocks give no light here. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (!dimensionType.hasSkyLight() || pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ())) {
            return 0;
        }
        long time = Math.floorMod(dayTime, 24000L);
        return time >= 13000L && time < 23000L ? 4 : 15;
    }

    /** True when no block fills any part of the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int x1 = (int) Math.floor(box.minX), x2 = (int) Math.ceil(box.maxX);
        int y1 = (int) Math.floor(box.minY), y2 = (int) Math.ceil(box.maxY);
        int z1 = (int) Math.floor(box.minZ), z2 = (int) Math.ceil(box.maxZ);
        synchronized (blocks) {
            for (BlockPos pos : blocks.keySet()) {
                if (pos.getX() >= x1 && pos.getX() < x2 && pos.getY() >= y1 && pos.getY() < y2
                        && pos.getZ() >= z1 && pos.getZ() < z2) {
                    return false;
                }
            }
        }
        return true;
    }

    // Sounds: the stand-in plays none.

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }
}
