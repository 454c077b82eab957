/*
 * Caches one renderer per entity index for each joined world; invalidateRenderers drops every
 * world's cache at once.
 */
package com.simibubi.create;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;

/** Stand-in for Create's client class: a per-world cache of renderers, one for each entity of a joined world. */
public class CreateClient {
    private static final Map<class_1937, List<Renderer>> renderers = new LinkedHashMap<>();

    public record Renderer(class_1937 world, int entity) {}

    public static void invalidateRenderers() {
        renderers.clear();
    }

    public static void onWorldJoined(class_1937 world, int entities) {
        List<Renderer> cached = new ArrayList<>();
        for (int entity = 0; entity < entities; entity++) cached.add(new Renderer(world, entity));
        renderers.put(world, cached);
    }

    public static String status() {
        StringBuilder status = new StringBuilder("Create: renderers cached:");
        renderers.forEach((world, cached) -> status.append(' ').append(world).append(' ').append(cached.size()));
        return status.toString();
    }
}
