// Stand-in for the Bukkit API's PluginLoader.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;

public interface PluginLoader {
    PluginDescriptionFile getPluginDescription(File file) throws IOException;
}
