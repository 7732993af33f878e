package ru.velrira.mapi.utils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for mAPI's Logger, written here from its callers: tells the server's console, after the plug-in's name.
 */
public class Logger {
    public static void info(JavaPlugin plugin, String text) {
        Bukkit.getServer().getConsoleSender().sendMessage("[" + plugin.getName() + "] " + text);
    }
}
