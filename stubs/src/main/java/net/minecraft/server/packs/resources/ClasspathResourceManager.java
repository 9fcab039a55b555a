// Stand-in for the game or loader class of this name, for the mod to compile and run on; not the real one.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The stand-in's packs: every classpath root (folder or jar) that has the given top folder
 * ("data" for the server, "assets" for the client). Later roots override earlier ones.
 */
public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;

    public ClasspathResourceManager(String root) {
        this(root, Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    private String fileOf(ResourceLocation id) {
        return root + "/" + id.getNamespace() + "/" + id.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        // Unlike the game's resource manager, which returns the file from the highest pack, this
        // returns whichever match the class loader's search order finds first.
        URL url = loader.getResource(fileOf(id));
        return url == null ? Optional.empty() : Optional.of(new Resource(url.toString(), url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            for (URL url : Collections.list(roots)) {
                Path top = toPath(url);
                if (top == null) {
                    continue;
                }
                List<Path> namespaces;
                try (Stream<Path> s = Files.list(top)) {
                    namespaces = s.filter(Files::isDirectory).toList();
                }
                for (Path namespace : namespaces) {
                    String ns = namespace.getFileName().toString().replace("/", "");
                    Path folder = namespace.resolve(path);
                    if (!Files.isDirectory(folder)) {
                        continue;
                    }
                    List<Path> files;
                    try (Stream<Path> s = Files.walk(folder)) {
                        files = s.filter(Files::isRegularFile).toList();
                    }
                    for (Path file : files) {
                        String rel = namespace.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryParse(ns + ":" + rel);
                        if (id != null && filter.test(id)) {
                            found.put(id, new Resource(url.toString(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable root adds nothing.
        }
        return found;
    }

    private static Path toPath(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                }
                return fs.provider().getPath(uri);
            }
            return Paths.get(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
