package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's JavaPlugin: its name and commands come from the plugin.yml on its class path, its data
 * folder is plugins/name in the stand-in server's folder.
 */
public abstract class JavaPlugin {
    private final Map<String, Object> description = new Yaml().load(getResource("plugin.yml"));
    private final Map<String, PluginCommand> commands = new HashMap<>();

    protected JavaPlugin() {
        ((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put(name.toString(), new PluginCommand()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return description.get("name").toString();
    }

    /**
     * Neither aliases nor case folding here, unlike Bukkit's getCommand.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public File getDataFolder() {
        return new File(Bukkit.getServer().getFolder(), "plugins/" + getName());
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }
}
