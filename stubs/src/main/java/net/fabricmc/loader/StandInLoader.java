/*
 * Parses every fabric.mod.json, registers their mixin configs, and only then takes the
 * transforming loader, so entrypoints and ClientMain load with mixins applied. A missing key
 * yields an empty list.
 */
package net.fabricmc.loader;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader on the client: reads every fabric.mod.json on the class path, applies
 * their mixin configs with the Mixin library, calls their client entrypoints, then runs the client.
 */
public final class StandInLoader {

    public static void main(String[] args) throws Exception {
        ClassLoader parent = StandInLoader.class.getClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }

        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            for (String config : strings(mod, "mixins")) Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        ClassLoader loader = service.startTransforming(parent);

        for (JsonObject mod : mods) {
            for (String entrypoint : strings(mod.getAsJsonObject("entrypoints"), "client")) {
                ((ClientModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        Class.forName("net.minecraft.ClientMain", true, loader).getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(key)) {
            for (JsonElement element : object.getAsJsonArray(key)) values.add(element.getAsString());
        }
        return values;
    }
}
