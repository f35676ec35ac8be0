package io.dravefen.helper.config;

public class CommonConfig {

    public static final String APPLICATION_ID = "app.id";
    public static final String APPLICATION_VERSION = "app.version";
    public static final String ENDPOINT = "endpoint";
    public static final String TENANT = "tenant";
    public static final String INSTANCE = "instance";
    public static final String ENVIRONMENT = "environment";
    public static final String SYSTEM_PROPERTY = "system";
    public static final String CLUSTER_PROPERTY = "cluster";
    /**
     * Its value must be a Boolean object, because ConfigParser casts rather than converts.
     */
    public static final String RESOLVING_TOGGLE = "dravefen.resolving.toggle";

    private CommonConfig() {

    }

    /**
     * Added by DravefenHelper when the key is absent, so resolving is on unless turned off.
     */
    public static final Boolean RESOLVING_TOGGLE_DEFAULT = Boolean.TRUE;

}
