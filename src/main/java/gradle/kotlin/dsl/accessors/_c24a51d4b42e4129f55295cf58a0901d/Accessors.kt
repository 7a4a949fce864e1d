/*
 * Typed shortcuts over names. `loom` looks up the extension named "loom" and casts it to
 * LoomGradleExtensionAPI. The three functions pass a notation to DependencyHandler.add under the
 * configuration of the same name and return its result.
 */
package gradle.kotlin.dsl.accessors._c24a51d4b42e4129f55295cf58a0901d

import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.Project
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler

val Project.loom: LoomGradleExtensionAPI
    get() = extensions.getByName("loom") as LoomGradleExtensionAPI

fun DependencyHandler.minecraft(dependencyNotation: Any): Dependency? = add("minecraft", dependencyNotation)

fun DependencyHandler.mappings(dependencyNotation: Any): Dependency? = add("mappings", dependencyNotation)

fun DependencyHandler.modImplementation(dependencyNotation: Any): Dependency? = add("modImplementation", dependencyNotation)
