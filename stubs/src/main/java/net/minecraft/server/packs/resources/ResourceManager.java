// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** The files of the loaded packs, by id: namespace:path under data/ (or assets/). */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Files under the folder (in every namespace) whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
