// Stand-in for Gradle's Kotlin DSL base class of precompiled project scripts (no registry serves
// the Kotlin DSL). The script is the target project; `plugins {}` applies each id at once.
package org.gradle.kotlin.dsl.precompile.v1

import org.gradle.api.Project
import org.gradle.plugin.use.PluginDependenciesSpec
import org.gradle.plugin.use.PluginDependencySpec

open class PrecompiledProjectScript(target: Project) : Project by target {
    fun plugins(block: PluginDependenciesSpec.() -> Unit) {
        PluginDependenciesSpec { id ->
            pluginManager.apply(id)
            object : PluginDependencySpec {
                override fun version(version: String?) = this
                override fun apply(apply: Boolean) = this
            }
        }.block()
    }
}
