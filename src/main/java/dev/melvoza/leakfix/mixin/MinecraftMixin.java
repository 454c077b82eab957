/*
 * Frees memory held by the previous client world after each level switch, in two phases driven by
 * hooks on the client's level-swap and tick methods. On a level change, a one-time reflective
 * lookup runs first. Then optional third-party caches are flushed at once (phase A) and the old
 * level is queued. A tick countdown later hollows out each queued level and requests a collection
 * (phase B). Hollowing out nulls chunk slots in atomic reference arrays reachable from the level's
 * chunk source and empties its large sets. All state lives in static fields shared by the two
 * hooks.
 */
package dev.melvoza.leakfix.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin merges these members into the client class, so each static field below exists once per
 * client.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Unique private static final String TAG = "[DimensionLeakFix] ";
    @Unique private static final Logger LOGGER = LoggerFactory.getLogger("DimensionLeakFix");

    /**
     * Old levels waiting for phase B; it can hold more than one only when a change arrives while
     * the countdown sits at zero.
     */
    @Unique private static final List<ClientLevel> dimLeakFix_pendingLevels = new ArrayList<>();
    /**
     * Ticks left until phase B: -1 means nothing is scheduled, and 0 means phase B runs on the
     * next tick.
     */
    @Unique private static int dimLeakFix_countdown = -1;
    /**
     * Level installed at the previous change, used to tell which level just became old; null
     * before the first world load and after returning to the menu.
     */
    @Unique private static ClientLevel dimLeakFix_lastLevel = null;
    /**
     * Delay before phase B in client ticks; dividing by 20 ticks per second gives the 3 s written
     * to the log.
     */
    @Unique private static final int DELAY_TICKS = 60;

    /**
     * Set before any lookup runs, so resolution happens at most once even when lookups fail.
     */
    @Unique private static boolean dimLeakFix_initDone = false;
    @Unique private static Field dimLeakFix_entityLevel = null;
    @Unique private static Class<?> dimLeakFix_levelClass = null;
    /**
     * Null when the optional data class is absent, and an empty list when it has no static map
     * fields.
     */
    @Unique private static List<Field> dimLeakFix_collectiveFields = null;
    /**
     * Null when the optional class is absent or has no matching method, which skips that cleanup
     * step.
     */
    @Unique private static Method dimLeakFix_createInvalidate = null;
    /**
     * Without the class, the chunk step returns 0; if only the methods are missing, each array
     * release returns 0.
     */
    @Unique private static Class<?> dimLeakFix_araClass = null;
    @Unique private static Method dimLeakFix_araLength = null;
    @Unique private static Method dimLeakFix_araGet = null;
    @Unique private static Method dimLeakFix_araSet = null;

    /**
     * Each lookup sits in its own try block, so a missing class leaves only its own handle null
     * and skips only its own cleanup step.
     */
    @Unique
    private static void dimLeakFix_init() {
        if (dimLeakFix_initDone) return;
        dimLeakFix_initDone = true;

        LOGGER.info("{}Resolving targets...", TAG);

        try {
            Class<?> entityClass = Class.forName("net.minecraft.world.entity.Entity");
            dimLeakFix_levelClass = Class.forName("net.minecraft.world.level.Level");
            // Takes the first non-static field whose type is Level or a subtype.
            for (Field f : entityClass.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (dimLeakFix_levelClass.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    dimLeakFix_entityLevel = f;
                    LOGGER.info("{}  Entity.level -> {}", TAG, f.getName());
                    break;
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("{}  Entity.level not found: {}", TAG, t.getMessage());
        }

        try {
            Class<?> bed = Class.forName("com.natamus.collective_common_fabric.data.BlockEntityData");
            // The list is created only after the class loads; catching ClassNotFoundException
            // separately keeps that case out of the debug log.
            dimLeakFix_collectiveFields = new ArrayList<>();
            for (Field f : bed.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                    && Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    dimLeakFix_collectiveFields.add(f);
                }
            }
            if (!dimLeakFix_collectiveFields.isEmpty()) {
                LOGGER.info("{}  Collective -> {} static map(s)", TAG, dimLeakFix_collectiveFields.size());
            }
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            LOGGER.debug("{}  Collective not found: {}", TAG, t.getMessage());
        }

        try {
            Class<?> cc = Class.forName("com.simibubi.create.CreateClient");
            for (Method m : cc.getDeclaredMethods()) {
                // Matches case-insensitively, so a static no-argument method named
                // clearAndInvalidateAll would be chosen; the first match ends the search.
                if (m.getParameterCount() == 0
                        && Modifier.isStatic(m.getModifiers())
                        && m.getName().toLowerCase().contains("invalidate")) {
                    m.setAccessible(true);
                    dimLeakFix_createInvalidate = m;
                    LOGGER.info("{}  Create -> {}", TAG, m.getName());
                    break;
                }
            }
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            LOGGER.debug("{}  Create not found: {}", TAG, t.getMessage());
        }

        try {
            // Any failure here leaves the later handles null and is not logged.
            dimLeakFix_araClass = Class.forName("java.util.concurrent.atomic.AtomicReferenceArray");
            dimLeakFix_araLength = dimLeakFix_araClass.getMethod("length");
            dimLeakFix_araGet = dimLeakFix_araClass.getMethod("get", int.class);
            dimLeakFix_araSet = dimLeakFix_araClass.getMethod("set", int.class, Object.class);
        } catch (Throwable ignored) {
        }

        LOGGER.info("{}Ready.", TAG);
    }

    /**
     * HEAD injection runs before the client installs the new level, including the swap to null
     * when leaving to the menu.
     */
    @Inject(method = "updateLevelInEngines(Lnet/minecraft/client/multiplayer/ClientLevel;Z)V",
            at = @At("HEAD"))
    private void dimLeakFix_onLevelChange(ClientLevel newLevel, boolean flag, CallbackInfo ci) {
        dimLeakFix_init();

        // The swap happens before the early return, so the tracked level stays current even when
        // no cleanup runs.
        ClientLevel oldLevel = dimLeakFix_lastLevel;
        dimLeakFix_lastLevel = newLevel;

        // There is nothing to clean on the first world load (old is null) or when the same level
        // is installed again.
        if (oldLevel == null || oldLevel == newLevel) return;

        String kind = newLevel == null ? "Return to menu" : "World change";
        LOGGER.info("{}{} detected, cleaning up old world...", TAG, kind);

        int total = 0;

        Object currentPlayer = null;
        try { currentPlayer = Minecraft.getInstance().player; } catch (Throwable ignored) {}

        // Phase A empties every non-empty map or collection held as a value in each static map.
        // For example, a top map holding two non-empty lists and one empty map adds 2 operations.
        if (dimLeakFix_collectiveFields != null) {
            for (Field f : dimLeakFix_collectiveFields) {
                try {
                    Object v = f.get(null);
                    if (!(v instanceof Map<?,?> topMap) || topMap.isEmpty()) continue;
                    int count = 0;
                    // Iterates a snapshot of the values, so changes to the top-level map during
                    // the loop do not break iteration.
                    for (Object val : new ArrayList<>(topMap.values())) {
                        if (val instanceof Map && !((Map) val).isEmpty()) {
                            // Unmodifiable values are skipped and not counted.
                            try { ((Map) val).clear(); count++; } catch (UnsupportedOperationException ignored) {}
                        } else if (val instanceof Collection && !((Collection) val).isEmpty()) {
                            try { ((Collection) val).clear(); count++; } catch (UnsupportedOperationException ignored) {}
                        }
                    }
                    if (count > 0) {
                        total += count;
                        LOGGER.info("{}  Collective: {} cache(s) flushed in {}", TAG, count, f.getName());
                    }
                } catch (Throwable t) {
                    LOGGER.debug("{}  Collective failed: {}", TAG, t.getMessage());
                }
            }
        }

        if (dimLeakFix_createInvalidate != null) {
            // A successful call adds one operation; failures are ignored.
            try { dimLeakFix_createInvalidate.invoke(null); total++; } catch (Throwable ignored) {}
        }

        LOGGER.info("{}Phase A complete ({} operations)", TAG, total);

        // If an earlier old level is still waiting, with the countdown above zero, it is hollowed
        // out now instead of waiting longer.
        if (!dimLeakFix_pendingLevels.isEmpty() && dimLeakFix_countdown > 0) {
            for (ClientLevel pl : dimLeakFix_pendingLevels) {
                LOGGER.info("{}Flushing pending world (rapid dimension change)", TAG);
                dimLeakFix_hollowOut(pl);
            }
            dimLeakFix_pendingLevels.clear();
        }

        // Queues the level just left and restarts the delay, so phase B runs counted from the most
        // recent change.
        dimLeakFix_pendingLevels.add(oldLevel);
        dimLeakFix_countdown = DELAY_TICKS;
        LOGGER.info("{}Phase B scheduled ({}s delay)", TAG, DELAY_TICKS / 20);
    }

    /**
     * With a countdown of 60, decrements use 60 ticks and phase B runs at the head of the 61st;
     * the countdown then parks at -1.
     */
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void dimLeakFix_onTick(CallbackInfo ci) {
        if (dimLeakFix_countdown > 0) {
            dimLeakFix_countdown--;
            return;
        }
        if (dimLeakFix_countdown == 0) {
            dimLeakFix_countdown = -1;
            // An empty queue on reaching zero only disarms the timer.
            if (dimLeakFix_pendingLevels.isEmpty()) return;

            LOGGER.info("{}Phase B: releasing old world data...", TAG);
            int total = 0;
            for (ClientLevel old : dimLeakFix_pendingLevels) {
                total += dimLeakFix_hollowOut(old);
            }
            // Drops the queue's own references to the hollowed levels.
            dimLeakFix_pendingLevels.clear();

            // Only a request; the JVM may choose not to collect.
            System.gc();

            LOGGER.info("{}Phase B complete ({} references released)", TAG, total);
        }
    }

    /**
     * Releases the chunk slots of an old ClientLevel and clears its large
     * instance sets. The Level object itself is left in place.
     */
    @Unique
    private static int dimLeakFix_hollowOut(ClientLevel oldLevel) {
        // Sum of chunk slots released plus one per cleared set.
        int total = 0;

        try {
            // A failure here is logged at debug, and the set pass below still runs.
            Object cs = oldLevel.getChunkSource();
            if (cs != null) {
                total += dimLeakFix_clearChunkArrays(cs);
            }
        } catch (Throwable t) {
            LOGGER.debug("{}  ChunkSource access failed: {}", TAG, t.getMessage());
        }

        try {
            Class<?> cls = oldLevel.getClass();
            // Walks from the runtime class up the superclass chain and stops at the first java.*
            // class, so platform class fields are never touched.
            while (cls != null && cls != Object.class && !cls.getName().startsWith("java.")) {
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType().isPrimitive()) continue;

                    try {
                        f.setAccessible(true);
                        Object val = f.get(oldLevel);
                        // Only sets with more than 50 entries are cleared: a set of 51 is emptied,
                        // and one of 50 is left alone.
                        if (val instanceof Set && ((Set) val).size() > 50) {
                            int sz = ((Set) val).size();
                            try {
                                ((Set) val).clear();
                                // Counts one per set rather than per entry; the entry count only
                                // goes to the log.
                                total++;
                                LOGGER.info("{}  {}.{}: {} entries cleared", TAG, cls.getSimpleName(), f.getName(), sz);
                            } catch (UnsupportedOperationException ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable ignored) {}

        return total;
    }

    /**
     * Searches two levels deep for AtomicReferenceArray instances and nulls their slots. It checks
     * the chunk source's own fields, then the fields of objects those fields hold. Returns the
     * total number of slots released.
     */
    @Unique
    private static int dimLeakFix_clearChunkArrays(Object chunkSource) {
        // Without the array class there is nothing to match against.
        if (dimLeakFix_araClass == null) return 0;
        int total = 0;

        Class<?> cls = chunkSource.getClass();
        // This walk includes every superclass up to Object, whatever its package, unlike the level
        // walk.
        while (cls != null && cls != Object.class) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType().isPrimitive()) continue;
                if (Modifier.isStatic(f.getModifiers())) continue;

                try {
                    f.setAccessible(true);
                    Object val = f.get(chunkSource);
                    if (val == null) continue;

                    // An array held directly is cleared and not searched any further.
                    if (dimLeakFix_araClass.isInstance(val)) {
                        int c = dimLeakFix_nullARA(val);
                        if (c > 0) { total += c; LOGGER.info("{}  Chunks: {} slots released ({}.{})", TAG, c, cls.getSimpleName(), f.getName()); }
                        continue;
                    }

                    String cn = val.getClass().getName();
                    // JDK and sun.* objects are not searched inside.
                    if (cn.startsWith("java.") || cn.startsWith("sun.")) continue;

                    // Plain Java arrays are skipped; only AtomicReferenceArray slots are ever
                    // released.
                    if (val.getClass().isArray()) continue;

                    // Second level: the held object's fields and those of its superclasses;
                    // matches here are cleared but not searched deeper.
                    Class<?> ic = val.getClass();
                    while (ic != null && ic != Object.class) {
                        for (Field inf : ic.getDeclaredFields()) {
                            if (inf.getType().isPrimitive()) continue;
                            if (Modifier.isStatic(inf.getModifiers())) continue;
                            try {
                                inf.setAccessible(true);
                                Object iv = inf.get(val);
                                if (iv != null && dimLeakFix_araClass.isInstance(iv)) {
                                    int c = dimLeakFix_nullARA(iv);
                                    if (c > 0) { total += c; LOGGER.info("{}  Chunks: {} slots released ({}.{}.{})", TAG, c, cls.getSimpleName(), f.getName(), inf.getName()); }
                                }
                            } catch (Throwable ignored) {}
                        }
                        ic = ic.getSuperclass();
                    }
                } catch (Throwable ignored) {}
            }
            cls = cls.getSuperclass();
        }
        return total;
    }

    /**
     * Sets every non-null slot to null and returns how many were changed; for example, [a, null,
     * b, null] returns 2. A failing slot is skipped, and a failing length call returns 0.
     */
    @Unique
    private static int dimLeakFix_nullARA(Object ara) {
        int cleared = 0;
        try {
            // Reflective invoke returns a boxed Integer, which the cast unboxes.
            int len = (int) dimLeakFix_araLength.invoke(ara);
            for (int i = 0; i < len; i++) {
                try {
                    if (dimLeakFix_araGet.invoke(ara, i) != null) {
                        dimLeakFix_araSet.invoke(ara, i, null);
                        cleared++;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return cleared;
    }
}
