// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Plain entity state: type, level, ids, position, rotation, motion, flags, tags and attached data. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private final RandomSource random = RandomSource.create();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    private boolean invulnerable;
    private boolean removed;
    private int airSupply = 300;
    private Entity vehicle;
    private CompoundTag persistentData;
    /**
     * The game passes the level's registry access instead of this empty provider.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    public int tickCount;
    public float fallDistance;
    public boolean horizontalCollision;
    private boolean invisible;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level() instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Component getName() {
        // Ignores custom names, which the game's getName returns when set.
        return Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    // Position and movement

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** The height at the given fraction of the entity's height above its feet. */
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public double getEyeY() {
        // Eyes sit at 0.85 of the height for every type and pose; the game's player eye height is
        // 1.62.
        return y + getBbHeight() * 0.85;
    }

    public Vec3 getEyePosition(float partialTick) {
        // Ignores the partial tick, which the game uses to interpolate position.
        return new Vec3(x, getEyeY(), z);
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public float getBbWidth() {
        // Size comes only from the type; the game also varies it by pose and scale.
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    // Flags

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        // Reads the shift key; the game tests for the crouching pose.
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return wasEyeInWater;
    }

    /** Whether the eyes are in a fluid of the tag; the only fluid the stand-in knows is water. */
    public boolean isEyeInFluid(TagKey<?> fluidTag) {
        return wasEyeInWater && FluidTags.WATER.equals(fluidTag);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag; the game also stops riding and tells the level.
        removed = true;
    }

    public boolean isAlliedTo(Entity other) {
        // Always false; the game compares teams.
        return false;
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    /** One game tick of this entity. */
    public void tick() {
        // Only counts; the game's base tick also handles fire, fluids and portals.
        tickCount++;
    }

    // Riding

    public boolean isPassenger() {
        return vehicle != null;
    }

    // Damage

    public DamageSources damageSources() {
        // Shared by every entity; the game returns the current level's sources.
        return DAMAGE_SOURCES;
    }

    /** Plain entities take no damage; living ones override this. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    // Saved data

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Writes the entity's plain state into the tag and returns it. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Saves only these fields; the game also saves position, motion, rotation, fire and more.
        tag.putUUID("UUID", uuid);
        tag.putInt("Air", airSupply);
        tag.putBoolean("Invulnerable", invulnerable);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        CompoundTag saved = new CompoundTag();
        attachments.forEach((type, value) -> {
            if (type.isSerializable()) {
                saved.put(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type).toString(), writeAttachment(type, value));
            }
        });
        tag.put("neoforge:attachments", saved);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag writeAttachment(AttachmentType<T> type, Object value) {
        return type.write((T) value, REGISTRIES);
    }

    /** Reads back what saveWithoutId wrote: the plain state and the serializable attachments. */
    public void load(CompoundTag tag) {
        // Reads the UUID unconditionally; the game reads it only when present.
        uuid = tag.getUUID("UUID");
        airSupply = tag.getInt("Air");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        CompoundTag saved = tag.getCompound("neoforge:attachments");
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null) {
                attachments.put(type, type.read(saved.get(key), REGISTRIES));
            }
        }
    }

    // Data attachments, kept in a map by type

    public <T> T getData(AttachmentType<T> type) {
        @SuppressWarnings("unchecked")
        T value = (T) attachments.computeIfAbsent(type, t -> type.create());
        return value;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExistingData(AttachmentType<T> type) {
        return Optional.ofNullable((T) attachments.get(type));
    }

    public <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return getExistingData(type.get());
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }
}
