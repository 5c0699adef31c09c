/*
 * Feeds YAML already held in memory to the config library.
 */
package me.dkim19375.updatechecker.common.util

import java.io.Reader
import java.io.StringReader
import me.mattstudios.config.PropertyResource

/**
 * The config resource over YAML already read into a string.
 */
class YamlStringResource(private val yaml: String) : PropertyResource {
    /**
     * Each call returns a new reader, so the YAML can be read more than once.
     */
    override fun createReader(): Reader = StringReader(yaml)
}
