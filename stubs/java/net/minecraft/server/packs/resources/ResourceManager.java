// Stand-in for Minecraft's ResourceManager: the resources of the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    /** The loaded packs' resources by location. */
    public final Map<ResourceLocation, Resource> resources = new HashMap<>();

    public Optional<Resource> getResource(ResourceLocation location) {
        return Optional.ofNullable(resources.get(location));
    }
}
