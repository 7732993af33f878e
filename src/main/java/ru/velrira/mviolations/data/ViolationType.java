/*
 * Describes a kind of violation by rule, text and point value, and keeps one static name-keyed map
 * of types shared by the whole program.
 */
package ru.velrira.mviolations.data;

import com.google.common.collect.Maps;

import java.util.HashMap;

public class ViolationType {

    private String rule;
    private String text;
    private int points;

    private static HashMap<String, ViolationType> types = Maps.newHashMap();

    public ViolationType(String rule, String text, int points) {
        this.rule = rule;
        this.text = text;
        this.points = points;
    }

    /**
     * Returns the shared map itself, not a copy, so changes through it affect every later lookup.
     */
    public static HashMap<String, ViolationType> getTypes() {
        return types;
    }

    /**
     * Lowercases the name before lookup, so only lowercase keys can match; a null name throws, and
     * an unknown one yields null.
     */
    public static ViolationType getByName(String name) {
        return types.get(name.toLowerCase());
    }

    public String getText() {
        return this.text;
    }

    public String getRule() {
        return this.rule;
    }

    public int getPoints() {
        return this.points;
    }
}
