package team.creative.ambientsounds.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.class_1937;

/** Stand-in for AmbientSounds' terrain environment: holds the scanner of the current world. */
public class TerrainEnvironment {
    public Scanner scanner;

    /**
     * A scanner thread: holds the world it scans and the chunks it found there. Each wake-up, and the interrupt
     * that stops it, is followed by one more pass over its world's chunks.
     */
    public static class Scanner extends Thread {
        private class_1937 world;
        private final List<Integer> found = new ArrayList<>();
        private String lastPass;

        public Scanner(class_1937 world, int chunks) {
            super(world.toString());
            setDaemon(true);
            this.world = world;
            for (int chunk = 0; chunk < chunks; chunk++) found.add(chunk);
        }

        public int foundChunks() {
            return found.size();
        }

        @Override
        public void run() {
            do {
                LockSupport.park(this);
                lastPass = world.toString() + ": " + found.size() + " chunks";
            } while (!isInterrupted());
        }
    }
}
