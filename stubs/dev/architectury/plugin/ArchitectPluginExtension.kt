// Stand-in for the Architectury plugin (id architectury-plugin): its extension `architectury`
// with the members the scripts call. It makes the configurations that the scripts depend on.
package dev.architectury.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class ArchitecturyPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.add(ArchitectPluginExtension::class.java, "architectury", ArchitectPluginExtension(project))
    }
}

class ArchitectPluginExtension(private val project: Project) {
    var platforms = listOf<String>()
    var platform: String? = null
    var loomIdeSetUp = false

    /** A `transformProduction<Platform>` configuration for each platform, e.g. `transformProductionNeoForge`. */
    fun common(platforms: List<String>) {
        this.platforms = platforms
        platforms.forEach {
            project.configurations.maybeCreate("transformProduction" + it.replaceFirstChar(Char::uppercase).replace("forge", "Forge"))
        }
    }

    fun platformSetupLoomIde() {
        loomIdeSetUp = true
    }

    fun fabric() {
        platform = "fabric"
    }

    fun neoForge() {
        platform = "neoforge"
        project.configurations.maybeCreate("neoForge")
    }
}
