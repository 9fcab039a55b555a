// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.Util;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
/** A player on the server: its server, game mode, stats, permission level and last action time. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private boolean creative;
    private boolean spectator;
    private int permissionLevel = 4;
    private long lastActionTime = Util.getMillis();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    @Override
    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    /** Shows the critical-hit particles on the target; the stand-in draws nothing. */
    public void crit(Entity target) {
    }

    /**
     * Takes over what survives a death from the old player: the data attachments marked copy on
     * death (all of them when keepEverything, as on a return from the End).
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        CompoundTag saved = old.saveWithoutId(new CompoundTag()).getCompound("neoforge:attachments");
        CompoundTag kept = new CompoundTag();
        for (String key : saved.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && (keepEverything || type.copyOnDeath())) {
                kept.put(key, saved.get(key));
            }
        }
        CompoundTag tag = saveWithoutId(new CompoundTag());
        tag.put("neoforge:attachments", kept);
        load(tag);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }
}
