package io.dravefen.helper.discovery.util;

import java.util.Objects;

public class VersionUtil {

    private VersionUtil() {
        // Utility class
    }

    /**
     * The Implementation-Version of the jar manifest that holds the class's package, or "unknown"
     * when there is none, as when the classes are not run from a jar.
     */
    public static String getProjectVersion(Class<?> clazz) {
        String version = clazz.getPackage().getImplementationVersion();
        return Objects.isNull(version) ? "unknown" : version;
    }
}
