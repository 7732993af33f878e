package org.bukkit.command;

/**
 * Stand-in for Bukkit's PluginCommand: a command of plugin.yml and the executor bound to it.
 */
public class PluginCommand extends Command {
    /**
     * Null until set here, while in Bukkit the executor defaults to the owning plugin.
     */
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
