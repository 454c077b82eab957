/*
 * Client entry point for the mod; its only work is writing one info line to the log when the
 * client starts.
 */
package dev.melvoza.leakfix;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionLeakFixInit implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionLeakFix");

    @Override
    public void onInitializeClient() {
        LOGGER.info("[DimensionLeakFix] v1.0.2 loaded");
    }
}
