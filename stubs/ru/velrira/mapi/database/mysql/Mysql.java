package ru.velrira.mapi.database.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for mAPI's Mysql, written here from its callers: statements on one JDBC connection, with values bound as
 * parameters in the order given; each callback runs after its statement, and an SQL error is printed. The Mysql that
 * {@link #async()} gives runs its statements on the server's asynchronous thread, in the order called.
 */
public class Mysql {
    public interface Callback<T> {
        void accept(T value) throws SQLException;
    }

    private final JavaPlugin plugin;
    private final Connection connection;
    private final boolean async;

    Mysql(JavaPlugin plugin, Connection connection, boolean async) {
        this.plugin = plugin;
        this.connection = connection;
        this.async = async;
    }

    public Mysql async() {
        return new Mysql(plugin, connection, true);
    }

    public void execute(String sql) {
        run(ignored -> {
            try (PreparedStatement statement = prepare(sql, 0)) {
                statement.execute();
            }
        });
    }

    public void update(String sql, Runnable callback, Object... values) {
        run(ignored -> {
            try (PreparedStatement statement = prepare(sql, 0, values)) {
                statement.executeUpdate();
            }
            callback.run();
        });
    }

    public void delete(String sql, Runnable callback, Object... values) {
        update(sql, callback, values);
    }

    public void select(String sql, Callback<ResultSet> callback, Object... values) {
        run(ignored -> {
            try (PreparedStatement statement = prepare(sql, 0, values); ResultSet rs = statement.executeQuery()) {
                callback.accept(rs);
            }
        });
    }

    /**
     * The callback gets the id generated for the new row.
     */
    public void insert(String sql, Callback<Integer> callback, Object... values) {
        run(ignored -> {
            try (PreparedStatement statement = prepare(sql, Statement.RETURN_GENERATED_KEYS, values)) {
                statement.executeUpdate();
                ResultSet keys = statement.getGeneratedKeys();
                keys.next();
                callback.accept(keys.getInt(1));
            }
        });
    }

    private PreparedStatement prepare(String sql, int keys, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, keys);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private void run(Callback<Void> task) {
        Runnable runnable = () -> {
            try {
                task.accept(null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        };
        if (async) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
        } else {
            runnable.run();
        }
    }
}
