package org.bukkit.command;

/**
 * Stand-in for Bukkit's CommandSender.
 */
public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
