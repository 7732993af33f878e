/*
 * Bukkit plugin entry point. On enable it stores itself and its config in static fields, registers
 * the executors for the violate and violations commands, and connects to MySQL with credentials
 * from the config. It then makes sure the violations table exists and fills the ViolationType
 * registry from the rules section. Commands reach the connection through the static plugin field
 * and getSql; reload depends on config already being set.
 */
package ru.velrira.mviolations;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.velrira.mapi.database.mysql.Mysql;
import ru.velrira.mapi.database.mysql.MysqlManager;
import ru.velrira.mapi.utils.Config;
import ru.velrira.mapi.utils.Logger;
import ru.velrira.mviolations.commands.ViolateCommand;
import ru.velrira.mviolations.commands.ViolationsCommand;
import ru.velrira.mviolations.data.ViolationType;

public class Main extends JavaPlugin {
    /**
     * Static so command executors can read settings without holding a plugin reference; assigned
     * in onEnable.
     */
    public static FileConfiguration config;
    public static Main plugin;
    private Mysql sql;

    public Mysql getSql() {
        return sql;
    }

    public void onEnable() {
        long time = System.currentTimeMillis();
        plugin = this;
        config = Config.get(this,"config.yml");
        // Executors are registered before sql is assigned, so getSql returns null until the
        // connect call below has run.
        this.getCommand("violate").setExecutor(new ViolateCommand());
        this.getCommand("violations").setExecutor(new ViolationsCommand());
        sql = MysqlManager.getInstance().connect(this,config.getString("mysql.host"),config.getString("mysql.username"),config.getString("mysql.password"));
        // Column order matches the INSERT issued by ViolateCommand.
        sql.execute("CREATE TABLE IF NOT EXISTS `violations` (`id` INT(11) NOT NULL AUTO_INCREMENT, `player` VARCHAR(255) NOT NULL, `type` VARCHAR(255) NOT NULL, `warden` VARCHAR(255) NOT NULL, `time` BIGINT(255) NOT NULL, `approved` TINYINT(1) NOT NULL, `used` TINYINT(1) NOT NULL, PRIMARY KEY (`id`)) AUTO_INCREMENT=0 DEFAULT CHARSET=utf8");
        reload();
        Logger.info(this,"Плагин включен. (" + ChatColor.YELLOW + (System.currentTimeMillis() - time) + " ms" + ChatColor.GREEN + ")");
    }

    public void reload() {
        // Cleared first so a repeated reload drops rules removed from the config instead of
        // keeping stale entries.
        ViolationType.getTypes().clear();
        for (String rule : config.getConfigurationSection("rules").getValues(false).keySet()) {
            // Slashes in section keys become dots, so key "1/2" yields rule name "1.2"; config
            // lookups still use the raw key, because dots are path separators there. Registry keys
            // are lowercased.
            String name = rule.replace("/", ".");
            ViolationType.getTypes().put(name.toLowerCase(), new ViolationType(name,config.getString("rules." + rule + ".text"),config.getInt("rules." + rule + ".points")));
        }
    }

    public void onDisable() {
        Logger.info(this,"Плагин выключен.");
    }
}
