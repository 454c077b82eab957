package net.minecraft;

import java.util.concurrent.atomic.AtomicReferenceArray;

/** Stand-in for Minecraft's client chunk manager: its loaded chunks sit in a chunk map, one slot each. */
public class ClientChunkManager {
    private final ChunkMap chunkMap;

    ClientChunkManager(int chunks) {
        chunkMap = new ChunkMap(chunks);
    }

    int loadedChunks() {
        int loaded = 0;
        for (int i = 0; i < chunkMap.chunks.length(); i++) {
            if (chunkMap.chunks.get(i) != null) loaded++;
        }
        return loaded;
    }

    record Chunk(int index) {}

    static final class ChunkMap {
        final AtomicReferenceArray<Chunk> chunks;

        ChunkMap(int size) {
            chunks = new AtomicReferenceArray<>(size);
            for (int i = 0; i < size; i++) {
                chunks.set(i, new Chunk(i));
            }
        }
    }
}
