package net.minecraft;

/** Stand-in for Minecraft's client world (runtime name class_638), with its loaded chunks and entities. */
public class class_638 extends class_1937 {
    private final ClientChunkManager chunkManager;

    public class_638(String name, int chunks, int entities) {
        super(name);
        chunkManager = new ClientChunkManager(chunks);
        for (int i = 0; i < entities; i++) {
            this.entities.add(new class_1297(this));
        }
    }

    /** The world's chunk manager. */
    public ClientChunkManager method_2935() {
        return chunkManager;
    }
}
