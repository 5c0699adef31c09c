// Stand-in for the Bukkit API's JavaPluginLoader: reads a jar's plugin.yml and constructs its main class
// in a class loader of its own, with the plugin's description, file and loader already set.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public final class JavaPluginLoader implements PluginLoader {
    @Override
    public PluginDescriptionFile getPluginDescription(File file) throws IOException {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                // Bukkit reports this as InvalidDescriptionException, not IOException.
                throw new IOException(file + " does not contain plugin.yml");
            }
            return new PluginDescriptionFile(jar.getInputStream(entry));
        }
    }

    public Plugin loadPlugin(File file) throws Exception {
        PluginDescriptionFile description = getPluginDescription(file);
        ClassLoader classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        synchronized (JavaPlugin.class) {
            JavaPlugin.initLoader = this;
            JavaPlugin.initDescription = description;
            JavaPlugin.initFile = file;
            try {
                // A missing main class makes Bukkit's loader throw InvalidPluginException; here it
                // is caught below.
                return (Plugin) Class.forName(description.getMain(), true, classLoader).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // A jar without its main class is still listed, as a plain plugin
                return new JavaPlugin() {
                };
            }
        }
    }
}
