// Stand-in for the Bukkit API's PluginManager: the server stand-in's loaded plugins.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final JavaPluginLoader loader = new JavaPluginLoader();

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] loadPlugins(File directory) {
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return getPlugins();
        }
        // Jars load in file-name order here; Bukkit orders loading by the depend and softdepend
        // entries of each plugin.yml.
        Arrays.sort(jars, Comparator.comparing(File::getName));
        for (File jar : jars) {
            try {
                Plugin plugin = loader.loadPlugin(jar);
                plugins.add(plugin);
                Bukkit.getLogger().info("Loaded " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            } catch (Exception e) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not load " + jar + ": " + e);
            }
        }
        return getPlugins();
    }

    /**
     * Runs onEnable on every call, whereas Bukkit skips a plugin that is already enabled.
     */
    public void enablePlugin(Plugin plugin) {
        Bukkit.getLogger().info("Enabling " + plugin.getName());
        plugin.onEnable();
    }
}
