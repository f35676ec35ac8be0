package io.dravefen.helper.config;

/**
 * Constants that target both producer and consumer for the Dravefen Platform
 */
public class KafkaCommonConfig {

    private KafkaCommonConfig() {
        // Constants class
    }

    /**
     * Configuration for enabling or disabling the lineage deserialization headers
     */
    public static final String LINEAGE_TOGGLE = "dravefen.lineage.toggle";
    /**
     * Boolean.TRUE unboxes to true here, so lineage is on unless the toggle says otherwise.
     */
    public static final boolean LINEAGE_TOGGLE_DEFAULT = Boolean.TRUE;

    /**
     * Configuration for keeping an incoming message id and copy flags when a record is produced
     * again
     */
    public static final String SYSTEM_PRODUCE_TOGGLE = "dravefen.system.produce.toggle";
    public static final Boolean SYSTEM_PRODUCE_TOGGLE_DEFAULT = Boolean.FALSE;
}
