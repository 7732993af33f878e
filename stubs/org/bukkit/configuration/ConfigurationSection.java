/*
 * Unlike Bukkit's interface of that name, this is a class over one map.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Bukkit's ConfigurationSection: values of a YAML map, reached by paths with dots.
 */
public class ConfigurationSection {
    protected Map<?, ?> values = Map.of();

    public ConfigurationSection() {
    }

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
    }

    /**
     * The section's own keys and values; nested sections are not walked.
     */
    public Map<String, Object> getValues(boolean deep) {
        // Unlike Bukkit, deep=true adds no dotted nested keys here.
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key.toString(), value));
        return result;
    }
}
