package com.natamus.collective_common_fabric.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;

/** Stand-in for Collective's block-entity data: per-world caches of the block entities found in each world. */
public class BlockEntityData {
    /** The block entities of each world, in the order they were found. */
    public static final Map<class_1937, List<BlockEntity>> blockEntities = new LinkedHashMap<>();
    /** The block entities of each world by position. */
    public static final Map<class_1937, Map<Long, BlockEntity>> blockEntitiesByPosition = new LinkedHashMap<>();

    public record BlockEntity(class_1937 world, long position) {}

    /** Caches the block entity of each loaded chunk of a world once it is joined. */
    public static void onWorldJoined(class_1937 world, int chunks) {
        List<BlockEntity> found = new ArrayList<>();
        Map<Long, BlockEntity> byPosition = new LinkedHashMap<>();
        for (long chunk = 0; chunk < chunks; chunk++) {
            BlockEntity blockEntity = new BlockEntity(world, chunk * 16);
            found.add(blockEntity);
            byPosition.put(blockEntity.position(), blockEntity);
        }
        blockEntities.put(world, found);
        blockEntitiesByPosition.put(world, byPosition);
    }

    public static String status() {
        StringBuilder status = new StringBuilder("Collective: block entities cached (listed/by position):");
        for (class_1937 world : blockEntities.keySet()) {
            status.append(' ').append(world).append(' ').append(blockEntities.get(world).size())
                    .append('/').append(blockEntitiesByPosition.get(world).size());
        }
        return status.toString();
    }
}
