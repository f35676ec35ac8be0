package io.dravefen.helper.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class MapUtil {

    private MapUtil() {
        // Utility class
    }

    /**
     * Returns a new map with every key of the given properties turned into its String form.
     */
    public static Map<String, Object> objectToStringMap(Properties properties) {
        Map<String, Object> map = new HashMap<>();
        properties.forEach((key, value) -> map.put(String.valueOf(key), value));
        return map;
    }

    /**
     * The value under the key as a String, or null when there is none.
     */
    public static String stringValue(Map<String, ?> map, String key) {
        Object value = map.get(key);
        return Objects.isNull(value) ? null : String.valueOf(value);
    }
}
