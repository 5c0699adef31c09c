// Stand-in for the Bukkit API's CommandSender.
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/**
 * Bukkit's CommandSender also has getName and getServer, which this stub lacks.
 */
public interface CommandSender extends Permissible {
    void sendMessage(String message);
}
