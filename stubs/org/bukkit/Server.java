package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server, not the real one. It loads the plug-in that plugin.yml on the class path names,
 * enables it, then runs commands typed one a line as "name /command args"; a line with no name runs as the console,
 * which has every permission. A player's permissions are listed under their name in permissions.yml in the server's
 * folder, and a player is online from their first line. What a sender is told is printed as "name: message".
 */
public class Server {
    private final File folder;
    private final Map<String, List<String>> permissions;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Player console = new User("CONSOLE");
    public final List<String> told = new CopyOnWriteArrayList<>();
    private final JavaPlugin plugin;

    public Server(File folder) throws Exception {
        Bukkit.server = this;
        this.folder = folder;
        File file = new File(folder, "permissions.yml");
        try (Reader reader = file.exists() ? Files.newBufferedReader(file.toPath()) : Reader.nullReader()) {
            Map<String, List<String>> read = new Yaml().load(reader);
            permissions = read == null ? Map.of() : read;
        }
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public File getFolder() {
        return folder;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Player getPlayerExact(String name) {
        // Matches case-sensitively in this stub, unlike Bukkit's getPlayerExact, which ignores
        // case.
        return players.get(name);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Whether permissions.yml gives the player, online or not, that permission.
     */
    public boolean hasPermission(String name, String permission) {
        return permissions.getOrDefault(name, List.of()).contains(permission);
    }

    /**
     * Runs one typed line and waits for its asynchronous work; gives back what senders were told meanwhile.
     */
    public List<String> type(String line) throws Exception {
        int from = told.size();
        String[] words = line.trim().split("\\s+");
        int at = words[0].startsWith("/") ? 0 : 1;
        CommandSender sender = at == 0 ? console : players.computeIfAbsent(words[0], User::new);
        String label = words[at].replaceFirst("^/", "");
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            // The return value is ignored here, while Bukkit sends the command's usage when
            // onCommand gives false.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, at + 1, words.length));
        }
        scheduler.drain();
        return new ArrayList<>(told.subList(from, told.size()));
    }

    public void stop() throws Exception {
        scheduler.drain();
        plugin.onDisable();
        scheduler.shutdown();
    }

    /**
     * Starts the server in the folder given (by default server/), reads commands from standard input and stops at its
     * end.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                server.type(line);
            }
        }
        server.stop();
    }

    private class User implements Player {
        private final String name;

        User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean hasPermission(String permission) {
            return this == console || Server.this.hasPermission(name, permission);
        }

        public void sendMessage(String message) {
            told.add(name + ": " + message);
            System.out.println(name + ": " + message);
        }
    }
}
