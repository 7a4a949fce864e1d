// Stand-in for CurseForgeGradle (plugin id net.darkhax.curseforgegradle): the upload task type with
// the members the scripts call. CurseForge can't be reached from here, so the task writes each
// upload it would send to build/curseforge.txt and logs it.
package net.darkhax.curseforgegradle

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.bundling.AbstractArchiveTask

class CurseForgeGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {}
}

open class TaskPublishCurseForge : DefaultTask() {
    /**
     * A null token is only written as missing; CurseForgeGradle stops the publish with an error
     * when no token is given.
     */
    var apiToken: Any? = null
    val uploads = mutableListOf<UploadArtifact>()

    fun upload(projectId: Any, file: Any) = UploadArtifact(projectId, file).also { uploads += it }

    @TaskAction
    fun publish() {
        val text = uploads.joinToString("\n\n") {
            val file = if (it.file is AbstractArchiveTask) it.file.archiveFile.get().asFile else project.file(it.file)
            listOf(
                "token: ${if (apiToken != null) "set" else "missing"}",
                "projectId: ${it.projectId}",
                "file: ${file.path}",
                "displayName: ${it.displayName}",
                "releaseType: ${it.releaseType}",
                "changelogType: ${it.changelogType}",
                "modLoaders: ${it.modLoaders}",
                "javaVersions: ${it.javaVersions}",
                "gameVersions: ${it.gameVersions}",
                "requirements: ${it.requirements}",
                "optionals: ${it.optionals}",
                "changelog: ${it.changelog}",
            ).joinToString("\n")
        }
        project.layout.buildDirectory.file("curseforge.txt").get().asFile.apply { parentFile.mkdirs() }.writeText(text)
        logger.lifecycle("CurseForge upload of ${project.path}:\n$text")
    }
}

class UploadArtifact(val projectId: Any, val file: Any) {
    var displayName: Any? = null
    var releaseType: Any? = null
    var changelog: Any? = null
    var changelogType: Any? = null
    val modLoaders = mutableListOf<String>()
    val javaVersions = mutableListOf<String>()
    val gameVersions = mutableListOf<String>()
    val requirements = mutableListOf<String>()
    val optionals = mutableListOf<String>()

    fun addModLoader(loader: String) {
        modLoaders += loader
    }

    fun addJavaVersion(version: String) {
        javaVersions += version
    }

    fun addGameVersion(version: String) {
        gameVersions += version
    }

    fun addRequirement(slug: String) {
        requirements += slug
    }

    fun addOptional(slug: String) {
        optionals += slug
    }
}
