/*
 * Injects at the head of setWorld and tick to release memory still reachable through a replaced
 * world. On the first setWorld call, dimLeakFix_init resolves reflective handles into static
 * fields once, leaving any target whose classes are absent as null. When the world changes to a
 * different value, including null, Phase A at once flushes the caches reached through those
 * handles. The old world is then queued with a countdown of DELAY_TICKS. Each tick lowers the
 * countdown, and at zero Phase B hollows out every queued world and requests a garbage collection.
 * All of this state is static, so every instance of the target class shares it.
 */
package dev.melvoza.leakfix.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {

    @Unique private static final String TAG = "[DimensionLeakFix] ";
    @Unique private static final Logger LOGGER = LoggerFactory.getLogger("DimensionLeakFix");

    @Shadow public class_638 field_1687;

    /**
     * Worlds awaiting Phase B; an entry is added on each qualifying world change, and the list is
     * emptied when Phase B runs, either on the countdown or early when another change arrives
     * first.
     */
    @Unique private static final List<class_638> dimLeakFix_pendingWorlds = new ArrayList<>();
    /**
     * Ticks left before Phase B; -1 means nothing is scheduled, and 0 triggers the release on the
     * next tick, after which the value returns to -1.
     */
    @Unique private static int dimLeakFix_countdown = -1;
    /**
     * The world last passed to setWorld, used to tell a real change (previous world non-null and
     * different) from a first assignment or a repeat of the same world.
     */
    @Unique private static class_638 dimLeakFix_lastWorld = null;
    /**
     * With 60, the countdown takes 60 decrements to reach 0, so the release happens on the 61st
     * tick call after scheduling.
     */
    @Unique private static final int DELAY_TICKS = 60;

    /**
     * Set before any lookup, so resolution runs at most once even if every lookup below fails;
     * later steps check their handles for null and skip what is missing.
     */
    @Unique private static boolean dimLeakFix_initDone = false;
    @Unique private static Field dimLeakFix_entityLevel = null;
    /**
     * Resolved alongside the entity field and reused by dimLeakFix_clearDirectFields to null out
     * references of this type.
     */
    @Unique private static Class<?> dimLeakFix_levelClass = null;
    @Unique private static List<Field> dimLeakFix_collectiveFields = null;
    @Unique private static Field dimLeakFix_ambTickHandler = null;
    @Unique private static Field dimLeakFix_ambEnv = null;
    @Unique private static Field dimLeakFix_ambTerrain = null;
    @Unique private static Field dimLeakFix_ambScanner = null;
    @Unique private static Method dimLeakFix_createInvalidate = null;
    @Unique private static Class<?> dimLeakFix_araClass = null;
    @Unique private static Method dimLeakFix_araLength = null;
    @Unique private static Method dimLeakFix_araGet = null;
    @Unique private static Method dimLeakFix_araSet = null;

    /**
     * Each target is resolved in its own try block, so a missing class or member disables only
     * that cleanup. ClassNotFoundException is dropped silently for the optional classes, while
     * other failures are logged at debug level.
     */
    @Unique
    private static void dimLeakFix_init() {
        if (dimLeakFix_initDone) return;
        dimLeakFix_initDone = true;

        LOGGER.info("{}Resolving targets...", TAG);

        // Entity.level field
        try {
            // Takes the first non-static declared field whose type is class_1937 or a subtype, in
            // the order getDeclaredFields returns, which the JVM does not specify.
            Class<?> entityClass = Class.forName("net.minecraft.class_1297");
            dimLeakFix_levelClass = Class.forName("net.minecraft.class_1937");
            for (Field f : entityClass.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())
                        && dimLeakFix_levelClass.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    dimLeakFix_entityLevel = f;
                    LOGGER.info("{}  Entity.level -> {}", TAG, f.getName());
                    break;
                }
            }
        } catch (Throwable t) {
            LOGGER.debug("{}  Entity.level not found: {}", TAG, t.getMessage());
        }

        // Collective BlockEntityData map fields
        try {
            // Collects every static Map-typed field of BlockEntityData; Phase A later clears the
            // maps and collections stored as values inside them, not these top-level maps.
            Class<?> bed = Class.forName("com.natamus.collective_common_fabric.data.BlockEntityData");
            dimLeakFix_collectiveFields = new ArrayList<>();
            for (Field f : bed.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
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

        // AmbientSounds scanner chain
        try {
            // Builds a handler, environment, terrain, scanner chain: the static handler field and
            // its environment field are matched by type-name substring, while terrain and scanner
            // are looked up by exact name.
            Class<?> as = Class.forName("team.creative.ambientsounds.AmbientSounds");
            for (Field f : as.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType().getName().contains("AmbientTickHandler")) {
                    f.setAccessible(true);
                    dimLeakFix_ambTickHandler = f;
                    break;
                }
            }
            // If no handler field matches, the rest of the chain stays null and Phase A skips the
            // scanner step.
            if (dimLeakFix_ambTickHandler != null) {
                Class<?> hc = dimLeakFix_ambTickHandler.getType();
                for (Field f : hc.getDeclaredFields()) {
                    if (f.getType().getName().contains("AmbientEnvironment")) {
                        f.setAccessible(true);
                        dimLeakFix_ambEnv = f;
                        break;
                    }
                }
                // A missing class or field throws here before the handle is assigned, and the
                // Throwable branch catches it; dimLeakFix_ambScanner then stays null, so the
                // scanner step is skipped.
                Class<?> ec = Class.forName("team.creative.ambientsounds.environment.AmbientEnvironment");
                dimLeakFix_ambTerrain = ec.getDeclaredField("terrain");
                dimLeakFix_ambTerrain.setAccessible(true);
                Class<?> tc = Class.forName("team.creative.ambientsounds.environment.TerrainEnvironment");
                dimLeakFix_ambScanner = tc.getDeclaredField("scanner");
                dimLeakFix_ambScanner.setAccessible(true);
                LOGGER.info("{}  AmbientSounds -> scanner chain resolved", TAG);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            LOGGER.debug("{}  AmbientSounds not found: {}", TAG, t.getMessage());
        }

        // Create mod: first static no-arg method whose name contains "invalidate"
        try {
            Class<?> cc = Class.forName("com.simibubi.create.CreateClient");
            // The match ignores case, so names such as invalidateAll or onInvalidate qualify; only
            // the first match in declared-method order is kept.
            for (Method m : cc.getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && Modifier.isStatic(m.getModifiers())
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

        // AtomicReferenceArray reflection
        try {
            // The AtomicReferenceArray methods are invoked reflectively by dimLeakFix_nullARA; a
            // failure here leaves the handles null, and chunk-slot clearing then releases nothing.
            dimLeakFix_araClass = Class.forName("java.util.concurrent.atomic.AtomicReferenceArray");
            dimLeakFix_araLength = dimLeakFix_araClass.getMethod("length");
            dimLeakFix_araGet = dimLeakFix_araClass.getMethod("get", int.class);
            dimLeakFix_araSet = dimLeakFix_araClass.getMethod("set", int.class, Object.class);
        } catch (Throwable ignored) {}

        LOGGER.info("{}Ready.", TAG);
    }

    /**
     * Runs before the body of setWorld, and it is also where the lazy one-time resolution is
     * triggered.
     */
    @Inject(method = "setWorld", at = @At("HEAD"))
    private void dimLeakFix_onSetWorld(class_638 newWorld, CallbackInfo ci) {
        dimLeakFix_init();

        // dimLeakFix_lastWorld is updated before the early return below, so the next call compares
        // against this newWorld even when this call does no cleanup.
        class_638 oldWorld = dimLeakFix_lastWorld;
        dimLeakFix_lastWorld = newWorld;

        // Skips the first assignment (no previous world) and repeated calls with the same world;
        // moving from a world to null still proceeds.
        if (oldWorld == null || oldWorld == newWorld) return;

        LOGGER.info("{}{} detected, cleaning up old world...", TAG, newWorld == null ? "Return to menu" : "World change");

        int total = 0;
        Object currentPlayer = null;
        try { currentPlayer = class_310.method_1551().field_1724; } catch (Throwable ignored) {}

        // Phase A: Collective maps
        if (dimLeakFix_collectiveFields != null) {
            for (Field f : dimLeakFix_collectiveFields) {
                try {
                    Object v = f.get(null);
                    // The pattern variable binds only for a Map; a non-Map value or an empty map
                    // skips the field.
                    if (!(v instanceof Map<?, ?> topMap) || topMap.isEmpty()) continue;
                    int count = 0;
                    // Iterates a copy of the values, so clearing nested structures cannot disturb
                    // iteration over the top map, whose keys stay. Example: values {empty map, [a,
                    // b], null} clear only the list, giving a count of 1.
                    for (Object val : new ArrayList<>(topMap.values())) {
                        if (val == null) continue;
                        if (val instanceof Map<?, ?> nested) {
                            if (!nested.isEmpty()) {
                                // An unmodifiable map throws here; it is left as it is and not
                                // counted.
                                try { nested.clear(); count++; } catch (UnsupportedOperationException ignored) {}
                            }
                        } else if (val instanceof Collection<?> nested && !nested.isEmpty()) {
                            try { nested.clear(); count++; } catch (UnsupportedOperationException ignored) {}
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

        // Phase A: AmbientSounds scanner
        if (dimLeakFix_ambTickHandler != null && dimLeakFix_ambScanner != null) {
            try {
                // Each link is read from the previous object; a null at any step leaves scanner
                // null, and nothing is done.
                Object handler = dimLeakFix_ambTickHandler.get(null);
                Object env = handler != null && dimLeakFix_ambEnv != null ? dimLeakFix_ambEnv.get(handler) : null;
                Object terrain = env != null && dimLeakFix_ambTerrain != null ? dimLeakFix_ambTerrain.get(env) : null;
                Object scanner = terrain != null ? dimLeakFix_ambScanner.get(terrain) : null;
                if (scanner != null) {
                    // A scanner thread is interrupted and awaited first, so its own fields are
                    // emptied only once it no longer uses them; one still running after the wait
                    // keeps them. The reference is dropped afterwards. The +1 on the total counts
                    // the scanner removal itself.
                    if (scanner instanceof Thread && ((Thread) scanner).isAlive()) {
                        ((Thread) scanner).interrupt();
                        ((Thread) scanner).join(1000);
                    }
                    // Example: a scanner that has finished and has 3 non-empty fields adds 4 to
                    // total, while a thread still alive after the wait adds only 1.
                    int cleared = scanner instanceof Thread && ((Thread) scanner).isAlive() ? 0 : dimLeakFix_clearDirectFields(scanner);
                    dimLeakFix_ambScanner.set(terrain, null);
                    total += cleared + 1;
                    LOGGER.info("{}  AmbientSounds: scanner stopped ({} fields cleared)", TAG, cleared);
                }
            } catch (Throwable t) {
                LOGGER.debug("{}  AmbientSounds failed: {}", TAG, t.getMessage());
            }
        }

        // Phase A: Create mod invalidate method
        if (dimLeakFix_createInvalidate != null) {
            try {
                // invoke(null) works because the method was selected as static with no parameters;
                // any exception, including one thrown inside the method, is ignored and not
                // counted.
                dimLeakFix_createInvalidate.invoke(null);
                total++;
                LOGGER.info("{}  Create: renderer cache invalidated", TAG);
            } catch (Throwable ignored) {}
        }

        LOGGER.info("{}Phase A complete ({} operations)", TAG, total);

        // Phase B scheduling
        if (!dimLeakFix_pendingWorlds.isEmpty() && dimLeakFix_countdown > 0) {
            // A change that arrives while an earlier Phase B is still counting down hollows out
            // the queued worlds right away, so they are not held for another full delay.
            for (class_638 pw : dimLeakFix_pendingWorlds) {
                LOGGER.info("{}Flushing pending world (rapid dimension change)", TAG);
                dimLeakFix_hollowOut(pw);
            }
            dimLeakFix_pendingWorlds.clear();
        }
        // Queuing the old world and restarting the countdown means repeated changes push Phase B
        // back by the full delay each time; the log shows 60 / 20 = 3 under integer division.
        dimLeakFix_pendingWorlds.add(oldWorld);
        dimLeakFix_countdown = DELAY_TICKS;
        LOGGER.info("{}Phase B scheduled ({}s delay)", TAG, DELAY_TICKS / 20);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void dimLeakFix_onTick(CallbackInfo ci) {
        // Decrements once per tick while positive; at -1 the tick does nothing.
        if (dimLeakFix_countdown > 0) {
            dimLeakFix_countdown--;
        } else if (dimLeakFix_countdown == 0) {
            // Reset to -1 before the work, so this branch runs once per scheduling.
            dimLeakFix_countdown = -1;
            if (!dimLeakFix_pendingWorlds.isEmpty()) {
                LOGGER.info("{}Phase B: releasing old world data...", TAG);
                int total = 0;
                for (class_638 old : dimLeakFix_pendingWorlds) {
                    total += dimLeakFix_hollowOut(old);
                }
                dimLeakFix_pendingWorlds.clear();
                // This is only a request; the runtime decides whether and when a collection runs.
                System.gc();
                LOGGER.info("{}Phase B complete ({} references released)", TAG, total);
            }
        }
    }

    // Phase B: hollow out the world object
    @Unique
    private static int dimLeakFix_hollowOut(class_638 oldWorld) {
        // Returns the count of released chunk slots plus the count of sets cleared; each part is
        // guarded so that a failure in one does not stop the other.
        int total = 0;

        // Chunk manager arrays
        try {
            // getMethod also finds inherited public methods; a NoSuchMethodException, or any other
            // failure, goes to the debug log and skips chunk clearing.
            Method getCM = oldWorld.getClass().getMethod("method_2935");
            Object cm = getCM.invoke(oldWorld);
            if (cm != null) total += dimLeakFix_clearChunkArrays(cm);
        } catch (Throwable t) {
            LOGGER.debug("{}  ChunkManager access failed: {}", TAG, t.getMessage());
        }

        // Large sets held in the world's own fields
        try {
            // Walks up the world's class hierarchy, stopping before Object or any java.* class,
            // and reads each instance field.
            for (Class<?> cls = oldWorld.getClass(); cls != null && cls != Object.class && !cls.getName().startsWith("java."); cls = cls.getSuperclass()) {
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                    try {
                        f.setAccessible(true);
                        Object val = f.get(oldWorld);
                        // Only sets with more than 50 entries are cleared, so a set of 51 is
                        // emptied while one of 50 is kept; maps and other collection types are
                        // left alone.
                        if (val instanceof Set && ((Set<?>) val).size() > 50) {
                            int sz = ((Set<?>) val).size();
                            try { ((Set<?>) val).clear(); total++; LOGGER.info("{}  {}.{}: {} entries cleared", TAG, cls.getSimpleName(), f.getName(), sz); } catch (UnsupportedOperationException ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        return total;
    }

    // Scan chunk manager fields for AtomicReferenceArray
    @Unique
    private static int dimLeakFix_clearChunkArrays(Object chunkManager) {
        // Without the AtomicReferenceArray class handle nothing can be cleared, so the method
        // reports 0.
        if (dimLeakFix_araClass == null) return 0;
        int total = 0;
        // Searches two levels: the chunk manager's own fields across its hierarchy, then the
        // fields of each object those fields point to; deeper objects are not visited.
        for (Class<?> cls = chunkManager.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (f.getType().isPrimitive() || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object val = f.get(chunkManager);
                    if (val == null) continue;
                    if (dimLeakFix_araClass.isInstance(val)) {
                        int c = dimLeakFix_nullARA(val);
                        if (c > 0) { total += c; LOGGER.info("{}  Chunks: {} slots released ({}.{})", TAG, c, cls.getSimpleName(), f.getName()); }
                        continue;
                    }
                    String cn = val.getClass().getName();
                    // At the second level, JDK and sun.* classes and arrays are not descended
                    // into.
                    if (cn.startsWith("java.") || cn.startsWith("sun.") || val.getClass().isArray()) continue;
                    for (Class<?> ic = val.getClass(); ic != null && ic != Object.class; ic = ic.getSuperclass()) {
                        for (Field inf : ic.getDeclaredFields()) {
                            if (inf.getType().isPrimitive() || Modifier.isStatic(inf.getModifiers())) continue;
                            try {
                                inf.setAccessible(true);
                                Object iv = inf.get(val);
                                if (iv != null && dimLeakFix_araClass.isInstance(iv)) {
                                    int c = dimLeakFix_nullARA(iv);
                                    if (c > 0) { total += c; LOGGER.info("{}  Chunks: {} slots released ({}.{}.{})", TAG, c, cls.getSimpleName(), f.getName(), inf.getName()); }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
        return total;
    }

    /**
     * Sets every non-null slot to null through the reflected get and set methods and returns how
     * many it changed; length 4 with slots {x, null, y, null} returns 2. A failing slot is skipped
     * and the loop continues.
     */
    @Unique
    private static int dimLeakFix_nullARA(Object ara) {
        int cleared = 0;
        try {
            // If the length call fails, the outer catch returns 0.
            int len = (Integer) dimLeakFix_araLength.invoke(ara);
            for (int i = 0; i < len; i++) {
                try {
                    if (dimLeakFix_araGet.invoke(ara, i) != null) {
                        dimLeakFix_araSet.invoke(ara, i, null); cleared++;
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return cleared;
    }

    /**
     * Empties the non-static fields of obj declared in its class and superclasses, stopping at
     * Object or java.lang.Thread, so Thread's own fields are never touched. A non-empty map or
     * collection is cleared, a non-empty reference array is filled with null, and a class_1937
     * reference is set to null; each such action counts 1.
     */
    @Unique
    private static int dimLeakFix_clearDirectFields(Object obj) {
        int cleared = 0;
        for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class && !cls.getName().equals("java.lang.Thread"); cls = cls.getSuperclass()) {
            for (Field f : cls.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object val = f.get(obj);
                    if (val == null) continue;
                    if (val instanceof Map && !((Map<?, ?>) val).isEmpty()) {
                        try { ((Map<?, ?>) val).clear(); cleared++; } catch (UnsupportedOperationException ignored) {}
                    } else if (val instanceof Collection && !((Collection<?>) val).isEmpty()) {
                        try { ((Collection<?>) val).clear(); cleared++; } catch (UnsupportedOperationException ignored) {}
                    } else if (val.getClass().isArray() && !val.getClass().getComponentType().isPrimitive()) {
                        Object[] arr = (Object[]) val;
                        if (arr.length > 0) { Arrays.fill(arr, null); cleared++; }
                    } else if (dimLeakFix_levelClass != null && dimLeakFix_levelClass.isInstance(val)) {
                        f.set(obj, null); cleared++;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return cleared;
    }
}
