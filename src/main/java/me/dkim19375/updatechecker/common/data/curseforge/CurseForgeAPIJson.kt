/*
 * Maps a CurseForge servermods file entry onto a Date and a URL with Gson. The date field goes
 * through EpochMillisAdapter because the API sends a number of milliseconds, not date text.
 */
package me.dkim19375.updatechecker.common.data.curseforge

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.net.URL
import java.util.Date

/**
 * A file of a project, as the CurseForge servermods API lists them.
 */
data class CurseForgeAPIJson(
    @JsonAdapter(EpochMillisAdapter::class) val dateReleased: Date,
    val downloadUrl: URL,
)

/**
 * The servermods API gives dates in milliseconds since the epoch.
 */
internal class EpochMillisAdapter : TypeAdapter<Date>() {
    override fun write(out: JsonWriter, value: Date?) {
        // A null Date writes a JSON null, since JsonWriter.value takes a nullable Long.
        out.value(value?.time)
    }

    /**
     * Expects a JSON number: 1000 becomes one second after the epoch, and a JSON null makes
     * nextLong throw.
     */
    override fun read(reader: JsonReader): Date = Date(reader.nextLong())
}
