package net.fabricmc.loader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Part of the Fabric Loader stand-in: loads the game and the mods child-first from the class path,
 * passing every class through the Mixin transformer. Mixin, ASM, slf4j, Gson and the loader itself
 * come from the parent.
 */
final class TransformingClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.", "org.slf4j.", "com.google.", "net.fabricmc."
    };

    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super(parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, StandInMixinService.classBytes(getParent(), name));
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
