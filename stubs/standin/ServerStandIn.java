// Stand-in for a Bukkit/Spigot server (no server is rebuilt here): loads the jars of <server folder>/plugins,
// enables them, ticks the scheduler every 50 ms on its main thread, and runs the console commands read
// from standard input there ("stop", or the end of input, stops it).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerStandIn {
    /** The console: every permission, its messages on standard output. */
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    private ServerStandIn() {
    }

    public static void main(String[] args) throws InterruptedException {
        File folder = new File(args[0]);
        Bukkit.setServer(folder);
        PluginManager manager = Bukkit.getPluginManager();
        for (Plugin plugin : manager.loadPlugins(new File(folder, "plugins"))) {
            manager.enablePlugin(plugin);
        }
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line.trim());
                }
            } catch (IOException ignored) {
                // the end of input, as below
            }
            console.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        Bukkit.getLogger().info("Done");
        while (true) {
            Bukkit.getScheduler().tick();
            for (String line; (line = console.poll()) != null; ) {
                if (line.equals("stop")) {
                    Bukkit.getLogger().info("Stopping the server");
                    System.exit(0);
                }
                dispatch(line);
            }
            Thread.sleep(50);
        }
    }

    private static void dispatch(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split(" +");
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin javaPlugin ? javaPlugin.getCommand(words[0]) : null;
            if (command != null && command.getExecutor() != null) {
                command.getExecutor().onCommand(CONSOLE, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        Bukkit.getLogger().info("Unknown command: " + words[0]);
    }
}
