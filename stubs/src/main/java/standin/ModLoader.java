// Stand-in for the game's mod loader: what it does for this mod, in plain form; not the real loader.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Finds each mod by its META-INF/neoforge.mods.toml and its @Mod class, constructs it with its mod
 * bus and container, subscribes its @EventBusSubscriber classes, loads its configs and fires the
 * setup events. A mod is loaded once per process, as the game does.
 */
final class ModLoader {
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    private static Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> payloads = Map.of();

    private ModLoader() {
    }

    static synchronized void loadOnce(Path configDir) throws Exception {
        if (!CONTAINERS.isEmpty()) {
            return;
        }
        Client.minecraft();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Config config;
            try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            }
            List<String> classes = classNames(toml);
            for (Config mod : config.<List<Config>>get("mods")) {
                construct(mod.get("modId"), classes, loader);
            }
        }
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                Path file = configDir.resolve(config.getFileName());
                if (Files.exists(file)) {
                    config.getSpec().load(file);
                }
                Files.createDirectories(configDir);
                config.getSpec().save(file);
            }
        }
        FMLCommonSetupEvent setup = postToMods(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        Client.setUp();
        payloads = postToMods(new RegisterPayloadHandlersEvent()).getRegistrations();
    }

    static Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> payloads() {
        return payloads;
    }

    /** Posts a mod-bus event to every loaded mod. */
    static <T extends Event> T postToMods(T event) {
        MOD_BUSES.forEach(bus -> bus.post(event));
        return event;
    }

    private static void construct(String modId, List<String> classes, ClassLoader loader) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        ModList.get().addLoaded(modId);
        for (String name : classes) {
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                // The mod class needs a public constructor taking exactly an IEventBus and a
                // ModContainer, in that order; any other signature makes getConstructor throw
                // NoSuchMethodException and stops loading. This differs from the real loader,
                // which also accepts other sets of these arguments, in any order, as well as a
                // constructor with no arguments.
                Constructor<?> constructor = type.getConstructor(IEventBus.class, ModContainer.class);
                constructor.newInstance(modBus, container);
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // The stand-in runs client and server in one process, so subscribers of both sides join.
            if (subscriber != null && subscriber.modid().equals(modId)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        CONTAINERS.add(container);
        MOD_BUSES.add(modBus);
    }

    /** The classes beside the mods.toml: in its folder tree or its jar. */
    private static List<String> classNames(URL toml) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class"))
                        .forEach(name -> names.add(className(name)));
            }
            return names;
        }
        Path root;
        try {
            root = Path.of(toml.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException exception) {
            throw new IOException(exception);
        }
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(file -> file.toString().endsWith(".class"))
                    .forEach(file -> names.add(className(root.relativize(file).toString())));
        }
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.').replace('\\', '.');
    }
}
