/*
 * Keeps one object of the given class in memory and mirrors it to a pretty-printed JSON file.
 * reload replaces the object from disk, or writes the defaults when the file is missing. save
 * writes the current object back, creating folders as needed.
 */
package me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.file

import com.google.gson.GsonBuilder
import java.io.File
import kotlin.reflect.KClass
import me.dkim19375.updatechecker.libs.me.dkim19375.dkimcore.extension.createFileAndDirs

/**
 * A JSON file holding one [type], which has a constructor without parameters for its defaults.
 */
class JsonFile<T : Any>(private val type: KClass<T>, val file: File) {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Reflection builds the defaults through the class's no-argument constructor, and this throws
     * at construction when the class has none.
     */
    private var data: T = type.java.getDeclaredConstructor().newInstance()

    /**
     * Reads the file, or writes it with the defaults when it is absent.
     */
    fun reload() {
        if (!file.exists()) {
            // Writes the defaults so the file exists on disk, and the in-memory object stays the
            // default.
            save()
            return
        }
        // Replaces the whole object with what Gson reads from the file.
        data = gson.fromJson(file.readText(), type.java)
    }

    fun save() {
        file.createFileAndDirs()
        file.writeText(gson.toJson(data))
    }
}
