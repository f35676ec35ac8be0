package io.dravefen.helper.lineage.internals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.kafka.common.header.Headers;

/**
 * Adds lineage header values in their byte form.
 */
public class HeaderSerDe {

    private HeaderSerDe() {
        // Utility class
    }

    /**
     * UTF-8 bytes; a null value gives a header whose value is null.
     */
    public static void addStringHeader(Headers headers, String key, String value) {
        headers.add(key, Objects.isNull(value) ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 8 bytes, big-endian.
     */
    public static void addLongHeader(Headers headers, String key, long value) {
        headers.add(key, ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * 16 bytes: the most, then the least significant bits.
     */
    public static void addUuidHeader(Headers headers, String key, UUID value) {
        headers.add(key, ByteBuffer.allocate(2 * Long.BYTES)
                .putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits())
                .array());
    }
}
