/*
 * Each test writes a script of client commands, runs it in a child JVM and checks what the client
 * prints. Most checks are ordered fragments of that output. The tests rely on this timing: a
 * released world still holds its chunks and entities 60 ticks after the change and is emptied on
 * the 61st.
 */
package dev.melvoza.leakfix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Each scenario starts the stand-in client in a fresh JVM through the stand-in loader, as the
 * README's run command does, feeds it commands and reads what it prints.
 */
class DimensionLeakFixTest {

    /**
     * Uses the running JVM's own java binary and merges standard error into the output, so stack
     * traces appear in failure messages. Fails unless the child exits with status 0 within 60
     * seconds.
     */
    static String run(String... commands) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "net.fabricmc.loader.StandInLoader")
                .redirectErrorStream(true).start();
        // Closing standard input ends the client's read loop. Scripts without quit depend on this;
        // without it, readAllBytes below would wait forever.
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor is checked first, so exitValue, which throws while the process still runs, is
        // only reached once the process has exited.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output);
        return output;
    }

    /** Fails unless each part is printed, after the one before it. */
    static void assertInOrder(String output, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = output.indexOf(part, at);
            assertTrue(found >= 0, "expected, in order, \"" + part + "\" in:\n" + output);
            // Searching resumes past the end of each match, so a part listed twice must be printed
            // twice.
            at = found + part.length();
        }
    }

    @Test
    void modLoadsThroughItsFabricModJson() throws Exception {
        String output = run("quit");
        assertTrue(output.contains("[DimensionLeakFix] v1.0.2 loaded"), output);
        // Only quit is sent and no world is joined, so target resolution is expected to wait for
        // the first join.
        assertFalse(output.contains("Resolving targets"), output);
    }

    @Test
    void firstWorldResolvesTargetsAndSchedulesNothing() throws Exception {
        // 61 ticks would let a scheduled Phase B run, so its absence shows the first join is not
        // treated as a change.
        String output = run("join overworld 120 80", "tick 61", "status");
        assertInOrder(output, "Resolving targets...", "Entity.level -> world", "Collective -> 2 static map(s)",
                "AmbientSounds -> scanner chain resolved", "Create -> invalidateRenderers", "Ready.",
                "world overworld: 120 chunk slots, 80 entities");
        assertFalse(output.contains("detected"), output);
        assertFalse(output.contains("Phase B"), output);
    }

    @Test
    void worldChangeReleasesTheOldWorldOnTheSixtyFirstTick() throws Exception {
        // The status after 60 ticks must still show overworld at 120/80. One more tick leaves it
        // at 0/0, while the_nether keeps 40/30.
        String output = run("join overworld 120 80", "tick 5", "join the_nether 40 30",
                "tick 60", "status", "tick 1", "status");
        assertInOrder(output, "World change detected", "Phase A complete", "Phase B scheduled (3s delay)",
                "world overworld: 120 chunk slots, 80 entities",
                "Chunks: 120 slots released", "class_1937.entities: 80 entries cleared",
                "Phase B complete (121 references released)",
                "world overworld: 0 chunk slots, 0 entities", "world the_nether: 40 chunk slots, 30 entities");
    }

    @Test
    void returnToMenuReleasesTheWorldAndTheNextWorldSchedulesNothing() throws Exception {
        // The menu releases the_nether's 40 chunk slots but keeps its 30 entities. The later join
        // of end must not count as a world change.
        String output = run("join overworld 10 10", "join the_nether 40 30", "tick 61",
                "menu", "tick 61", "join end 10 60", "tick 61", "status");
        assertInOrder(output, "Return to menu detected", "Phase A complete (6 operations)", "Phase B scheduled",
                "Chunks: 40 slots released", "Phase B complete",
                "world the_nether: 0 chunk slots, 30 entities", "world end: 10 chunk slots, 60 entities");
        // Only output after the menu is searched, because the earlier change did print World
        // change.
        assertFalse(output.substring(output.indexOf("Return to menu")).contains("World change"), output);
    }

    @Test
    void rapidChangeFlushesThePendingWorldAtOnce() throws Exception {
        // Joining c 10 ticks after b, while a is still pending, releases a at once. b is still at
        // 20/60 after 60 ticks and is emptied on the next tick.
        String output = run("join a 20 60", "join b 20 60", "tick 10", "join c 20 60", "status", "tick 60", "status", "tick 1", "status");
        assertInOrder(output, "Flushing pending world (rapid dimension change)", "Chunks: 20 slots released",
                "class_1937.entities: 60 entries cleared",
                "world a: 0 chunk slots, 0 entities", "world b: 20 chunk slots, 60 entities",
                "world b: 20 chunk slots, 60 entities", "Phase B complete", "world b: 0 chunk slots, 0 entities");
    }

    @Test
    void setsOfFiftyAreKeptAndSetsOfFiftyOneEmptied() throws Exception {
        // Both worlds lose their one chunk slot; small's 50 entities stay, while big's 51 are
        // cleared.
        String output = run("join small 1 50", "join big 1 51", "menu", "tick 61", "status");
        assertInOrder(output, "class_1937.entities: 51 entries cleared",
                "world small: 0 chunk slots, 50 entities", "world big: 0 chunk slots, 0 entities");
        assertFalse(output.contains("50 entries cleared"), output);
    }
}
