/*
 * A Gson adapter that writes an Instant with toString and reads it back with Instant.parse, so
 * ISO-8601 timestamps round-trip.
 */
package me.dkim19375.updatechecker.common.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.time.Instant

/**
 * Reads and writes an [Instant] as ISO-8601 text.
 */
class InstantTypeAdapter : TypeAdapter<Instant>() {
    override fun write(out: JsonWriter, value: Instant?) {
        out.value(value?.toString())
    }

    /**
     * Text that is not an ISO instant makes parse throw.
     */
    override fun read(reader: JsonReader): Instant = Instant.parse(reader.nextString())
}
