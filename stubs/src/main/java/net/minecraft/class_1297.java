package net.minecraft;

/** Stand-in for Minecraft's entity (runtime name class_1297): it knows the world it is in. */
public class class_1297 {
    class_1937 world;

    class_1297(class_1937 world) {
        this.world = world;
    }
}
