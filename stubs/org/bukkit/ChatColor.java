package org.bukkit;

/**
 * Stand-in for Bukkit's ChatColor: the chat formatting codes the plug-in uses, each written as § and its code.
 */
public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e'), GRAY('7'), STRIKETHROUGH('m');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
