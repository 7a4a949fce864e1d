// Stand-in for Architectury Loom (plugin id dev.architectury.loom): the extension `loom`, the
// configurations and the `remapJar` task that the scripts use. The game and its mappings can't be
// had, so nothing is decompiled or renamed.
package net.fabricmc.loom

import net.fabricmc.loom.api.LoomGradleExtensionAPI
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class LoomGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.add(
            LoomGradleExtensionAPI::class.java, "loom",
            LoomGradleExtensionAPI(project.objects.fileProperty(), project.dependencies)
        )
        listOf("minecraft", "mappings", "modImplementation", "modApi", "namedElements").forEach {
            project.configurations.maybeCreate(it)
        }
        project.tasks.register("remapJar", RemapJarTask::class.java)
    }
}
