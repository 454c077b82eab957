package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's world (runtime name class_1937): a name and the entities it holds. */
public class class_1937 {
    final String name;
    final Set<class_1297> entities = new HashSet<>();

    class_1937(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
