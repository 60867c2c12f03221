package com.obsavex.playereconomy.libs.loader;

import com.obsavex.playereconomy.PluginBase;
import com.obsavex.playereconomy.libs.Library;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.EconomyUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import me.lucko.jarrelocator.JarRelocator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.misc.Unsafe;

/**
 * Loads libraries into the plugin's class loader. A library the plugin already carries is left
 * alone; another is downloaded from its repository (Maven layout) with its pom, relocated, kept in
 * the libraries folder for the next start and loaded.
 */
public class LibraryManager {

    private final PluginBase plugin;
    private final File directory;
    private final Set<String> handled = new HashSet<>();
    private boolean downloaded;

    private LibraryManager(PluginBase plugin, File directory) {
        this.plugin = plugin;
        this.directory = directory;
    }

    /**
     * @param directoryName the folder, inside the plugin's data folder, that keeps the libraries
     */
    public static LibraryManager create(PluginBase plugin, String directoryName) {
        return new LibraryManager(plugin, new File(plugin.getDataFolder(), directoryName));
    }

    /**
     * @return whether a library was downloaded since this manager was created
     */
    public boolean hasDownloadedLibraries() {
        return this.downloaded;
    }

    /**
     * Loads the library and, when it asks for them, the dependencies its pom names. A library that
     * cannot be fetched is logged and skipped.
     */
    public void loadLibrary(Library library) {
        if (!this.handled.add(library.getGroupId() + ":" + library.getArtifactId()) || this.isCarried(library)) return;
        try {
            String baseName = library.getArtifactId() + "-" + library.getVersion();
            File jar = new File(this.directory, baseName + library.getJarSuffix());
            if (!jar.exists()) {
                File download = new File(this.directory, baseName + ".jar");
                this.download(library.getRepository() + library.getPath(".jar"), download);
                if (library.getRelocations().isEmpty()) {
                    Files.move(download.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    new JarRelocator(download, jar, library.getRelocations()).run();
                    Files.delete(download.toPath());
                }
                this.downloaded = true;
            }
            if (library.isResolveTransitiveDependencies()) this.getDependencies(library).forEach(this::loadLibrary);
            this.addToClassLoader(jar);
            PluginBase.debugLog("Loaded library " + library.getName() + " from " + jar);
        } catch (Throwable thr) {
            EconomyUtils.logInfo("Cannot load the library " + library.getName() + " from " + library.getRepository() + ": " + thr);
        }
    }

    /**
     * Relocated libraries are carried when each relocated package is there; others when their
     * Maven metadata is.
     */
    private boolean isCarried(Library library) {
        ClassLoader loader = this.plugin.getClazzLoader();
        if (library.getRelocations().isEmpty())
            return loader.getResource("META-INF/maven/" + library.getGroupId() + "/" + library.getArtifactId() + "/pom.properties") != null;
        return library.getRelocations().values().stream().allMatch(pattern -> loader.getResource(pattern.replace('.', '/') + "/") != null);
    }

    private void download(String url, File file) throws IOException {
        PluginBase.debugLog("Downloading " + url);
        this.directory.mkdirs();
        File part = new File(file.getPath() + ".part");
        try (InputStream stream = ConfigLoader.openConnection(new URL(url), 10).getInputStream()) {
            Files.copy(stream, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The compile and runtime dependencies the library's pom names with a version, from the same
     * repository, relocated and excluded as the library is.
     */
    private List<Library> getDependencies(Library library) throws Exception {
        File pom = new File(this.directory, library.getArtifactId() + "-" + library.getVersion() + ".pom");
        if (!pom.exists()) this.download(library.getRepository() + library.getPath(".pom"), pom);
        Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).getDocumentElement();
        List<Library> libraries = new ArrayList<>();
        NodeList nodes = project.getElementsByTagName("dependency");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element dependency = (Element) nodes.item(i);
            // Only the project's own dependencies, not those it manages for others.
            if (dependency.getParentNode().getParentNode() != project) continue;
            String groupId = text(dependency, "groupId").replace("${project.groupId}", library.getGroupId());
            String artifactId = text(dependency, "artifactId"), scope = text(dependency, "scope");
            String version = text(dependency, "version").replace("${project.version}", library.getVersion());
            if (version.isEmpty() || version.contains("${") || text(dependency, "optional").equals("true")
                    || !(scope.isEmpty() || scope.equals("compile") || scope.equals("runtime"))
                    || library.getExcludedDependencies().stream().anyMatch(excluded -> excluded.matches(groupId, artifactId))) continue;
            Library.Builder builder = Library.builder().groupId(groupId).artifactId(artifactId).version(version)
                    .repository(library.getRepository()).jarSuffix(library.getJarSuffix()).resolveTransitiveDependencies(true);
            library.getRelocations().forEach(builder::relocate);
            library.getExcludedDependencies().forEach(builder::excludeDependency);
            libraries.add(builder.build());
        }
        return libraries;
    }

    private static String text(Element element, String tag) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) return node.getTextContent().trim();
        }
        return "";
    }

    /**
     * java.base does not open URLClassLoader.addURL to plugins, so it is reached through the
     * JDK's own lookup.
     */
    @SuppressWarnings({"deprecation", "removal"})
    private void addToClassLoader(File jar) throws Throwable {
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        Field lookupField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
        MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(lookupField), unsafe.staticFieldOffset(lookupField));
        lookup.findVirtual(URLClassLoader.class, "addURL", MethodType.methodType(void.class, URL.class))
                .invoke((URLClassLoader) this.plugin.getClazzLoader(), jar.toURI().toURL());
    }
}
