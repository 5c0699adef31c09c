/*
 * Gson maps a Jenkins build's JSON onto its list of artifacts and each artifact's paths.
 */
package me.dkim19375.updatechecker.common.data.jenkins

/**
 * A Jenkins build, as its JSON API gives it.
 */
data class JenkinsAPIJson(val artifacts: List<Artifact>) {
    data class Artifact(val displayPath: String, val fileName: String, val relativePath: String?)
}
