/*
 * Attaches per-player progress data to players as a Forge capability and saves and loads it as NBT
 * through ProgressNbtCodec. register() sets up the storage, which reads with the aptitude, player
 * and mastery caps from the common config. get() looks the data up through the injected capability
 * handle. Each Provider owns one PlayerProgressData and hands it out through a LazyOptional that
 * is rebuilt after invalidation. track() records providers in a weak, synchronized map so
 * serializeAttached() can write a player's data straight from its provider without a capability
 * lookup.
 */
package com.pelnera.levelingsystem.forge1165.capability;

import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityInject;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

public final class PlayerProgressCapability {
    public static final ResourceLocation ID = new ResourceLocation("solslevelingsystem", "player_progress");

    private PlayerProgressCapability() {}

    @CapabilityInject(PlayerProgressData.class)
    public static Capability<PlayerProgressData> CAPABILITY = null;

    public static void register() {
        CapabilityManager.INSTANCE.register(PlayerProgressData.class, new Capability.IStorage<PlayerProgressData>() {
           @Nullable
            @Override
            public INBT writeNBT(Capability<PlayerProgressData> capability, PlayerProgressData instance, net.minecraft.util.Direction side) {
                return ProgressNbtCodec.write(instance);
            }

            @Override
            public void readNBT(Capability<PlayerProgressData> capability, PlayerProgressData instance, net.minecraft.util.Direction side, INBT nbt) {
                // Any other tag type is ignored and leaves the instance unchanged.
                if (nbt instanceof CompoundNBT) {
                    ProgressNbtCodec.read(instance, (CompoundNBT) nbt,
                            LevelingCommonConfig.aptitudeCap(),
                            LevelingCommonConfig.playerCap(),
                            LevelingCommonConfig.masteryCap());
                }
            }
        }, PlayerProgressData::new);
    }

    public static LazyOptional<PlayerProgressData> get(PlayerEntity player) {
        return CAPABILITY == null ? LazyOptional.empty() : player.getCapability(CAPABILITY);
    }

    /**
     * Weak keys let a player entity be collected without an explicit removal, and the synchronized
     * wrapper guards concurrent put and get.
     */
    private static final Map<PlayerEntity, Provider> ATTACHED_PROVIDERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static void track(PlayerEntity player, Provider provider) {
        if (player != null && provider != null) {
            // A null player or provider is skipped silently, and a second call for the same player
            // replaces the earlier provider.
            ATTACHED_PROVIDERS.put(player, provider);
        }
    }

    @Nullable
    public static CompoundNBT serializeAttached(PlayerEntity player) {
        Provider provider = ATTACHED_PROVIDERS.get(player);
        // Untracked players, or ones already collected from the weak map, yield null.
        return provider == null ? null : provider.serializeNBT();
    }

    public static final class Provider implements ICapabilitySerializable<CompoundNBT> {
        private final PlayerProgressData data = new PlayerProgressData();
        private LazyOptional<PlayerProgressData> optional = LazyOptional.of(() -> data);

        @Nonnull
        @Override
        public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable net.minecraft.util.Direction side) {
            // Only the matching capability gets the data, and every other capability gets an empty
            // optional.
            return cap == CAPABILITY ? activeOptional().cast() : LazyOptional.empty();
        }

        private synchronized LazyOptional<PlayerProgressData> activeOptional() {
            // After invalidate(), a fresh optional wrapping the same final data object is built,
            // so later lookups still reach the data instead of an empty result. The method is
            // synchronized with invalidate() so the swap and the invalidation can't interleave.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> data);
            }
            return optional;
        }

        @Override
        public CompoundNBT serializeNBT() {
            return ProgressNbtCodec.write(data);
        }

        @Override
        public void deserializeNBT(CompoundNBT nbt) {
            // Reads into the provider's own final data object, applying the configured caps.
            ProgressNbtCodec.read(data, nbt, LevelingCommonConfig.aptitudeCap(),
                    LevelingCommonConfig.playerCap(),
                    LevelingCommonConfig.masteryCap());
        }

        public synchronized void invalidate() {
            optional.invalidate();
        }
    }
}
