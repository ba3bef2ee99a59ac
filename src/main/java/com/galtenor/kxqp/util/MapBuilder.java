package com.galtenor.kxqp.util;

import java.util.HashMap;
import java.util.Map;

/** Builds a map in one chain: create().put(k, v)...build(). */
public class MapBuilder {
    private final Map<String, Object> map = new HashMap<>();

    public static MapBuilder create() {
        return new MapBuilder();
    }

    public MapBuilder put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        return map;
    }
}
