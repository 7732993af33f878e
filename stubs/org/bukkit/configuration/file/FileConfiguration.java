/*
 * Unlike Bukkit's abstract FileConfiguration, this is instantiated directly and parses YAML
 * itself.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: a YAML file read with SnakeYAML.
 */
public class FileConfiguration extends ConfigurationSection {
    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            values = new Yaml().load(reader);
        }
    }
}
