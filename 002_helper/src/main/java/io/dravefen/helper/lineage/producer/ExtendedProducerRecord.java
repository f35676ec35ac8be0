/*
 * A producer record whose headers can be swapped after construction: headers() returns this
 * class's own field, so every caller sees the replacement.
 */
package io.dravefen.helper.lineage.producer;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

/**
 * A ProducerRecord whose headers can be replaced after it is built.
 */
public class ExtendedProducerRecord<K, V> extends ProducerRecord<K, V> {

    private Headers headers;

    public ExtendedProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
        super(topic, partition, timestamp, key, value, headers);
        // Starts from the headers the parent constructor built, so a record never given new
        // headers behaves like a plain ProducerRecord.
        this.headers = super.headers();
    }

    public void setHeaders(Headers headers) {
        // No check is made here, so whatever is set, even null, is what headers() then returns.
        this.headers = headers;
    }

    @Override
    public Headers headers() {
        return headers;
    }
}
