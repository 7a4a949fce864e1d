// Stand-in for Minotaur (plugin id com.modrinth.minotaur): the `modrinth` extension with the
// members the scripts set, and the `modrinth` task. Modrinth can't be reached from here, so the
// task writes the upload it would send to build/modrinth.txt and logs it.
package com.modrinth.minotaur

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.bundling.AbstractArchiveTask

abstract class ModrinthExtension {
    /**
     * Unset, the token is written as missing; Minotaur itself falls back to the MODRINTH_TOKEN
     * environment variable.
     */
    abstract val token: Property<String>
    abstract val projectId: Property<String>
    /**
     * No convention is set, so get() fails when the script leaves this unset; Minotaur defaults it
     * to the project version.
     */
    abstract val versionNumber: Property<String>
    abstract val versionType: Property<String>
    abstract val uploadFile: Property<Any>
    abstract val gameVersions: ListProperty<String>
    abstract val loaders: ListProperty<String>
    abstract val changelog: Property<String>
    val required = Dependencies()
    val optional = Dependencies()

    class Dependencies {
        val projects = mutableListOf<String>()

        fun project(id: String) {
            projects += id
        }
    }
}

class Minotaur : Plugin<Project> {
    override fun apply(project: Project) {
        val modrinth = project.extensions.create("modrinth", ModrinthExtension::class.java)
        project.tasks.register("modrinth") {
            doLast {
                val file = modrinth.uploadFile.get().let { if (it is AbstractArchiveTask) it.archiveFile.get().asFile else project.file(it) }
                val upload = listOf(
                    "token: ${if (modrinth.token.isPresent) "set" else "missing"}",
                    "projectId: ${modrinth.projectId.get()}",
                    "versionNumber: ${modrinth.versionNumber.get()}",
                    "versionType: ${modrinth.versionType.get()}",
                    "file: ${file.path}",
                    "gameVersions: ${modrinth.gameVersions.get()}",
                    "loaders: ${modrinth.loaders.get()}",
                    "required: ${modrinth.required.projects}",
                    "optional: ${modrinth.optional.projects}",
                    "changelog: ${modrinth.changelog.get()}",
                ).joinToString("\n")
                project.layout.buildDirectory.file("modrinth.txt").get().asFile.apply { parentFile.mkdirs() }.writeText(upload)
                logger.lifecycle("Modrinth upload of ${project.path}:\n$upload")
            }
        }
    }
}
