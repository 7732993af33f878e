package ru.velrira.mapi.database.mysql;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for mAPI's MysqlManager, written here from its callers: connects over JDBC to MariaDB.
 */
public class MysqlManager {
    private static final MysqlManager instance = new MysqlManager();

    public static MysqlManager getInstance() {
        return instance;
    }

    /**
     * The host is given as host:port/database.
     */
    public Mysql connect(JavaPlugin plugin, String host, String username, String password) {
        try {
            return new Mysql(plugin, DriverManager.getConnection("jdbc:mariadb://" + host, username, password), false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
