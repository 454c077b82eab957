package net.minecraft.client.multiplayer;

/** Stand-in for the client world under the other naming; only so the unregistered MinecraftMixin compiles. */
public class ClientLevel {
    public Object getChunkSource() {
        return null;
    }
}
