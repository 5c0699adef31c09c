/*
 * Declares the plugin.yml keys read through the config library's Property type, each with an empty
 * default. getAuthors merges the singular and plural author keys into one list of text.
 */
package me.dkim19375.updatechecker.common.data

import me.mattstudios.config.Property

/**
 * The keys of a jar's plugin.yml.
 */
object PluginYMLSettings {
    val NAME = Property("name", "")
    val VERSION = Property("version", "")
    val MAIN = Property("main", "")
    /**
     * Typed as a list of anything because YAML entries need not be strings, so getAuthors turns
     * each entry to text.
     */
    val AUTHORS = Property<List<*>>("authors", emptyList<String>())
    val AUTHOR = Property("author", "")

    /**
     * The single author, when there is one, followed by the list, as a server reads them.
     */
    fun getAuthors(authors: List<*>, author: String): List<String> =
        listOf(author).filter(String::isNotEmpty) + authors.map(Any?::toString)
}
