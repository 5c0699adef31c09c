// Stand-in for the Bukkit API's ChatColor: the colours the project uses, as Minecraft's colour codes.
package org.bukkit;

public enum ChatColor {
    /**
     * Five values only; Bukkit's ChatColor also has the other colours and the format codes.
     */
    AQUA('b'), GRAY('7'), GOLD('6'), GREEN('a'), RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
