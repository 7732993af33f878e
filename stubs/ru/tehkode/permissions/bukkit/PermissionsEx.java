package ru.tehkode.permissions.bukkit;

import org.bukkit.Bukkit;

/**
 * Stand-in for PermissionsEx: a user's permissions by name, online or not, as the stand-in server's permissions.yml
 * lists them.
 */
public class PermissionsEx {
    public static User getUser(String name) {
        return new User(name);
    }

    public static class User {
        private final String name;

        User(String name) {
            this.name = name;
        }

        public boolean has(String permission) {
            return Bukkit.getServer().hasPermission(name, permission);
        }
    }
}
