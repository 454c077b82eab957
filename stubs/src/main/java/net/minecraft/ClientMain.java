package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's main loop: reads one command a line from standard input and drives the
 * client with it. Started by the stand-in loader once the mods are initialised.
 */
public final class ClientMain {
    private static final String USAGE = "usage: join NAME CHUNKS ENTITIES | menu | tick N | status | quit";

    public static void main(String[] args) throws IOException {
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
                    class_638 world = new class_638(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    worlds.add(world);
                    client.setWorld(world);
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
