package dev.tocraft.modmaster

import kotlin.script.experimental.jvm.runCompiledScript
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.extra
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript

class Root_gradle(target: Project, project: Project) : PrecompiledProjectScript(target) {
    init {
        project.subprojects {
            // The platform and test-mod scripts read each other's sources jars and configure the
            // Architectury extension without applying its plugin.
            pluginManager.apply("java")
            pluginManager.apply("architectury-plugin")
            extensions.configure<JavaPluginExtension> {
                withSourcesJar()
            }
            version = rootProject.properties["mod_version"] as String
        }

        // Read by the Modrinth and CurseForge blocks; the callers trim each supported version.
        val changelog = project.file("CHANGELOG.md")
        project.extra["releaseChangelog"] = if (changelog.exists()) changelog.readText() else ""
        project.extra["supported_versions"] = (project.properties["supported_versions"] as String?)?.split(",").orEmpty()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Root_gradle::class.java, *args)
        }
    }
}
