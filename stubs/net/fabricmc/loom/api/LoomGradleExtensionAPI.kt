// Stand-in for Architectury Loom's `loom` extension: the members the scripts call.
package net.fabricmc.loom.api

import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.file.RegularFileProperty

class LoomGradleExtensionAPI(val accessWidenerPath: RegularFileProperty, private val dependencies: DependencyHandler) {
    var mojangMappingsLicenseSilenced = false

    fun silentMojangMappingsLicense() {
        mojangMappingsLicenseSilenced = true
    }

    /** A mappings dependency whose version names the layers asked for, in order, joined by `+`. */
    fun layered(action: LayeredMappingSpecBuilder.() -> Unit): Dependency {
        val layers = LayeredMappingSpecBuilder().apply(action).layers
        return dependencies.create(mapOf("group" to "loom", "name" to "layered", "version" to layers.joinToString("+")))
    }
}

class LayeredMappingSpecBuilder {
    val layers = mutableListOf<String>()

    fun officialMojangMappings() {
        layers += "mojang"
    }

    fun parchment(notation: String) {
        layers += notation
    }
}
