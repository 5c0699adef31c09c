// Stand-in for the Bukkit API's JavaPlugin: a plugin's description, jar, data folder, loader and commands,
// set by JavaPluginLoader before the plugin's own constructor runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
    static JavaPluginLoader initLoader;
    static PluginDescriptionFile initDescription;
    static File initFile;

    private final PluginLoader loader = initLoader;
    private final PluginDescriptionFile description = initDescription;
    private final File file = initFile;
    private final File dataFolder = new File(file.getParentFile(), description.getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();

    protected JavaPlugin() {
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(name)));
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Takes the first loaded plugin that is an instance of clazz; Bukkit instead returns the
        // plugin whose class loader loaded clazz.
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (clazz.isInstance(plugin)) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " is not loaded");
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginLoader getPluginLoader() {
        return loader;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public void onEnable() {
    }
}
