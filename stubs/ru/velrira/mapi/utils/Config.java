package ru.velrira.mapi.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for mAPI's Config, written here from its callers: a file of the plug-in's data folder, copied there from
 * the plug-in's bundled file of that name when missing, then loaded.
 */
public class Config {
    public static FileConfiguration get(JavaPlugin plugin, String name) {
        File file = new File(plugin.getDataFolder(), name);
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                try (InputStream bundled = plugin.getResource(name)) {
                    Files.copy(bundled, file.toPath());
                }
            }
            FileConfiguration config = new FileConfiguration();
            config.load(file);
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
