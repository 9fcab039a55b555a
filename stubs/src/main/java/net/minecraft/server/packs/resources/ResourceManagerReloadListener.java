// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.packs.resources;

/** Reloads its state from the packs' files on each datapack (or resource) reload. */
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
