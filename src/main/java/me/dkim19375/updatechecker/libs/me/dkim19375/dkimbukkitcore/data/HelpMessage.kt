package me.dkim19375.updatechecker.libs.me.dkim19375.dkimbukkitcore.data

/**
 * One line of a help menu: the subcommand, what it does, and who may see it.
 */
data class HelpMessage(val command: String, val description: String, val permission: String)
