/*
 * Attaches per-player progress data to players through a Forge capability and saves it as NBT.
 * Each Provider owns one PlayerProgressData and hands it out through a LazyOptional that is
 * rebuilt after invalidation. Reading and writing go through ProgressNbtCodec, with the current
 * config caps passed in on each read. track must register a player's provider before
 * serializeAttached can return anything; serializeAttached then writes that provider's data
 * straight from the map, without a capability lookup.
 */
package com.pelnera.levelingsystem.forge1201.capability;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.forge1201.config.LevelingCommonConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerProgressCapability {
    public static final ResourceLocation ID = new ResourceLocation("solslevelingsystem", "player_progress");
    public static final Capability<PlayerProgressData> CAPABILITY =
            CapabilityManager.get(new CapabilityToken<>() {
            });
    /**
     * Weak keys drop an entry once its Player is otherwise unreachable; the synchronized wrapper
     * guards each single put and get.
     */
    private static final Map<Player, Provider> ATTACHED_PROVIDERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerProgressCapability() {
    }

    public static LazyOptional<PlayerProgressData> get(Player player) {
        return player.getCapability(CAPABILITY);
    }

    /**
     * A null player or provider is ignored; tracking the same player again replaces the earlier
     * provider.
     */
    public static void track(Player player, Provider provider) {
        if (player != null && provider != null) {
            ATTACHED_PROVIDERS.put(player, provider);
        }
    }

    @Nullable
    public static CompoundTag serializeAttached(Player player) {
        // Yields null for a player never tracked or whose entry was dropped.
        Provider provider = ATTACHED_PROVIDERS.get(player);
        return provider == null ? null : provider.serializeNBT();
    }

    public static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerProgressData data = new PlayerProgressData();
        private LazyOptional<PlayerProgressData> optional = LazyOptional.of(() -> data);

        @Nonnull
        @Override
        public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
            // Any other capability gets an empty optional, so only CAPABILITY exposes the data.
            return cap == CAPABILITY ? activeOptional().cast() : LazyOptional.empty();
        }

        private synchronized LazyOptional<PlayerProgressData> activeOptional() {
            // Re-create the optional if it was invalidated, so the same data stays reachable.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> data);
            }
            return optional;
        }

        @Override
        public CompoundTag serializeNBT() {
            return ProgressNbtCodec.write(data);
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Fills the existing data object instead of replacing it, so optionals already handed
            // out see the loaded values.
            ProgressNbtCodec.read(
                    data,
                    nbt,
                    LevelingCommonConfig.aptitudeCap(),
                    LevelingCommonConfig.playerCap(),
                    LevelingCommonConfig.masteryCap()
            );
        }

        /**
         * Outstanding optionals turn empty, but the next getCapability call builds a fresh one
         * over the same data.
         */
        public synchronized void invalidate() {
            optional.invalidate();
        }
    }
}
