package net.minecraft;

/** Stand-in for Minecraft's client (runtime name class_310): holds the current world and its player. */
public class class_310 {
    private static class_310 instance;

    /** The current world, null in the menu. */
    public class_638 field_1687;
    /** The player, null in the menu. */
    public class_1297 field_1724;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void setWorld(class_638 world) {
        field_1687 = world;
        field_1724 = world == null ? null : new class_1297(world);
    }

    public void tick() {
    }
}
