/*
 * Malformed lines print the usage and are skipped; counts are limited to seven digits, so they
 * always fit in an int. Every joined world stays listed, so status also reports released worlds.
 * Input ends on quit or end of stream.
 */
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.natamus.collective_common_fabric.data.BlockEntityData;
import com.simibubi.create.CreateClient;
import team.creative.ambientsounds.AmbientSounds;

/**
 * Stand-in for the game's main loop: reads one command a line from standard input and drives the
 * client with it. Started by the stand-in loader once the mods are initialised. On join, once the
 * client's world is set, the stand-in mods fill their caches for the new world, as the real ones do.
 */
public final class ClientMain {
    private static final String USAGE = "usage: join NAME CHUNKS ENTITIES | menu | tick N | status | quit";

    public static void main(String[] args) throws IOException, InterruptedException {
        class_310 client = new class_310();
        List<class_638> worlds = new ArrayList<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String[] words = line.trim().split("\\s+");
            String command = words[0];
            if (!isWellFormed(command, words)) {
                System.out.println(USAGE);
                continue;
            }
            switch (command) {
                case "join" -> {
                    int chunks = Integer.parseInt(words[2]), entities = Integer.parseInt(words[3]);
                    class_638 world = new class_638(words[1], chunks, entities);
                    worlds.add(world);
                    client.setWorld(world);
                    BlockEntityData.onWorldJoined(world, chunks);
                    AmbientSounds.onWorldJoined(world, chunks);
                    CreateClient.onWorldJoined(world, entities);
                }
                case "menu" -> client.setWorld(null);
                case "tick" -> {
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) client.tick();
                }
                case "status" -> {
                    for (class_638 world : worlds) {
                        System.out.println("world " + world + ": " + world.method_2935().loadedChunks()
                                + " chunk slots, " + world.entities.size() + " entities");
                    }
                    System.out.println(BlockEntityData.status());
                    System.out.println(AmbientSounds.status());
                    System.out.println(CreateClient.status());
                }
                default -> {
                    return;
                }
            }
        }
    }

    private static boolean isWellFormed(String command, String[] words) {
        return switch (command) {
            case "join" -> words.length == 4 && isCount(words[2]) && isCount(words[3]);
            case "tick" -> words.length == 2 && isCount(words[1]);
            case "menu", "status", "quit" -> words.length == 1;
            default -> false;
        };
    }

    private static boolean isCount(String word) {
        return word.matches("\\d{1,7}");
    }
}
