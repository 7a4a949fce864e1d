// Stand-in for the parts of Gradle's Kotlin DSL that the scripts call (no registry serves it).
package org.gradle.kotlin.dsl

import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.api.provider.HasMultipleValues
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.plugin.use.PluginDependenciesSpec

val PluginDependenciesSpec.`maven-publish` get() = id("maven-publish")

fun <T> Property<T>.assign(value: T?) = set(value)

fun <T> HasMultipleValues<T>.assign(elements: Iterable<T?>?) = set(elements)

inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) =
    extensions.configure<T>(configuration)

inline fun <reified T : Any> ExtensionContainer.configure(noinline configuration: T.() -> Unit) =
    configure(T::class.java, configuration)

/**
 * A value of the wrong type fails with ClassCastException from the cast, where Gradle's version
 * throws IllegalArgumentException naming both types.
 */
inline fun <reified T : Any> ExtensionContainer.getByName(name: String) = getByName(name) as T

/**
 * As above, a wrong type gives ClassCastException, not IllegalArgumentException.
 */
inline fun <reified T : Any> NamedDomainObjectCollection<out Any>.getByName(name: String) = getByName(name) as T

inline fun <reified T : Any> NamedDomainObjectCollection<out Any>.getByName(name: String, configure: T.() -> Unit) =
    getByName<T>(name).apply(configure)

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Any> NamedDomainObjectCollection<out Any>.named(name: String, noinline configuration: T.() -> Unit): NamedDomainObjectProvider<T> =
    (this as NamedDomainObjectCollection<Any>).named(name, T::class.java, configuration)

@Suppress("UNCHECKED_CAST")
inline fun <reified U : Any> PolymorphicDomainObjectContainer<out Any>.create(name: String, noinline configuration: U.() -> Unit): U =
    (this as PolymorphicDomainObjectContainer<Any>).create(name, U::class.java, configuration)

inline fun <reified T : Task> TaskContainer.register(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    register(name, T::class.java, configuration)

/**
 * The block runs on the container itself, whereas Gradle wraps it in a scope in which a name
 * string can be invoked with a block to create or configure an element.
 */
operator fun <T : Any, C : NamedDomainObjectContainer<T>> C.invoke(configuration: C.() -> Unit): C = apply(configuration)

fun RepositoryHandler.maven(url: Any, action: MavenArtifactRepository.() -> Unit): MavenArtifactRepository = maven {
    setUrl(url)
    action()
}

val ExtensionAware.extra: ExtraPropertiesExtension get() = extensions.extraProperties

val Project.ext: ExtraPropertiesExtension get() = extra

fun DependencyHandler.project(path: String, configuration: String? = null): ProjectDependency =
    project(listOfNotNull("path" to path, configuration?.let { "configuration" to it }).toMap()) as ProjectDependency

fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) = DependencyHandlerScope(dependencies).configuration()

class DependencyHandlerScope(private val dependencies: DependencyHandler) : DependencyHandler by dependencies {
    operator fun String.invoke(dependencyNotation: Any): Dependency? = dependencies.add(this, dependencyNotation)

    operator fun <T : ModuleDependency> String.invoke(dependency: T, configuration: T.() -> Unit): T =
        dependency.apply(configuration).also { dependencies.add(this, it) }
}
