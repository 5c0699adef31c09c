// Stand-in for the Bukkit API's Bukkit class (no registry here serves Bukkit): the server's state that
// standin.ServerStandIn sets up, with only the members the project calls.
package org.bukkit;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final PluginManager pluginManager = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final Logger logger = Logger.getLogger("Minecraft");
    private static File worldContainer = new File(".");
    private static Thread mainThread;

    static {
        // Log lines go to standard output, as a server console shows them
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    private Bukkit() {
    }

    /** The stand-in's own: the server folder, and the calling thread as the main thread. */
    public static void setServer(File worldContainer) {
        Bukkit.worldContainer = worldContainer;
        mainThread = Thread.currentThread();
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static File getWorldContainer() {
        return worldContainer;
    }

    /**
     * A fixed value here, whereas Bukkit gives the version of the server that is running.
     */
    public static String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    /**
     * False on every thread until setServer has run, since mainThread starts null; in Bukkit the
     * running server answers.
     */
    public static boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public static Logger getLogger() {
        return logger;
    }
}
