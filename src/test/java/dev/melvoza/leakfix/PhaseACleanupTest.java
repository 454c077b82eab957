/*
 * One session is shared by all tests: a change from overworld to the_nether after 5 ticks, a
 * status, a return to the menu and a second status. Each test checks its own fragments of that
 * output.
 */
package dev.melvoza.leakfix;

import static dev.melvoza.leakfix.DimensionLeakFixTest.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Phase A's cleanups of the stand-in mods on one world change, and what those mods hold afterwards. */
class PhaseACleanupTest {
    private static String output;

    @BeforeAll
    static void changeWorld() throws Exception {
        output = DimensionLeakFixTest.run("join overworld 120 80", "tick 5", "join the_nether 40 30", "status", "menu", "status");
    }

    @Test
    void collectiveEmptiesTheOldWorldsListsAndMapsAndKeepsItsKeys() {
        // The overworld stays listed in both Collective maps, but at 0/0, while the_nether keeps
        // its 40.
        assertInOrder(output, "Collective: 1 cache(s) flushed in blockEntities",
                "Collective: 1 cache(s) flushed in blockEntitiesByPosition",
                "Collective: block entities cached (listed/by position): overworld 0/0 the_nether 40/40");
    }

    @Test
    void ambientSoundsStopsTheScannerAndEmptiesIt() {
        assertInOrder(output, "AmbientSounds: scanner stopped (2 fields cleared)",
                "AmbientSounds: current scanner the_nether; started overworld ended (0 chunks found)"
                        + " the_nether running (40 chunks found)",
                "Return to menu detected", "AmbientSounds: current scanner none; started");
        // Each scanner makes one more pass after its interrupt, and an uncaught exception on that
        // thread would show up in this merged output.
        assertFalse(output.contains("Exception"), "a scanner failed on its last pass:\n" + output);
    }

    @Test
    void createInvalidatesItsRendererCache() {
        assertInOrder(output, "Create: renderer cache invalidated", "Create: renderers cached: the_nether 30");
    }

    @Test
    void phaseACountsEveryOperation() {
        assertInOrder(output, "Phase A complete (6 operations)");
    }
}
