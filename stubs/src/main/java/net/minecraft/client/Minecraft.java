package net.minecraft.client;

/** Stand-in for the client class under the other naming; only so the unregistered MinecraftMixin compiles. */
public class Minecraft {
    public Object player;

    public static Minecraft getInstance() {
        return null;
    }
}
