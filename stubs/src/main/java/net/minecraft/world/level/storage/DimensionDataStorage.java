// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name, each in data/<name>.dat (gzipped NBT with the data under "data"). */
public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    /** dataFolder may be null: then nothing is read or written. */
    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            data = read(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = dataFolder == null ? null : dataFolder.resolve(name + ".dat");
        if (file != null && Files.isRegularFile(file)) {
            try {
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                return factory.deserializer().apply(root.getCompound("data"), REGISTRIES);
            } catch (IOException | RuntimeException e) {
                // An unreadable file starts the data afresh.
            }
        }
        return factory.constructor().get();
    }

    /** Writes every dirty entry to its file. */
    public synchronized void save() {
        if (dataFolder == null) {
            return;
        }
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), REGISTRIES));
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, dataFolder.resolve(entry.getKey() + ".dat"));
                data.setDirty(false);
            } catch (IOException e) {
                // Left dirty, so the next save tries again.
            }
        }
    }
}
