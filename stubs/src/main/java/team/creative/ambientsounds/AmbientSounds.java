/*
 * Each join starts a daemon scanner and makes it current. status joins any interrupted scanner
 * first, so its reported state is final.
 */
package team.creative.ambientsounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1937;
import team.creative.ambientsounds.environment.TerrainEnvironment;

/** Stand-in for AmbientSounds' mod class: its tick handler starts a terrain scanner for each world joined. */
public class AmbientSounds {
    public static AmbientTickHandler TICK_HANDLER = new AmbientTickHandler();
    private static final List<TerrainEnvironment.Scanner> startedScanners = new ArrayList<>();

    public static void onWorldJoined(class_1937 world, int chunks) {
        TerrainEnvironment.Scanner scanner = new TerrainEnvironment.Scanner(world, chunks);
        TICK_HANDLER.environment.terrain.scanner = scanner;
        startedScanners.add(scanner);
        scanner.start();
    }

    public static String status() throws InterruptedException {
        TerrainEnvironment.Scanner current = TICK_HANDLER.environment.terrain.scanner;
        StringBuilder status = new StringBuilder("AmbientSounds: current scanner ")
                .append(current == null ? "none" : current.getName()).append("; started");
        for (TerrainEnvironment.Scanner scanner : startedScanners) {
            if (scanner.isInterrupted()) scanner.join();
            status.append(' ').append(scanner.getName()).append(scanner.isAlive() ? " running (" : " ended (")
                    .append(scanner.foundChunks()).append(" chunks found)");
        }
        return status.toString();
    }
}
