/*
 * Adds a dependency notation to the configuration named modImplementation and returns
 * DependencyHandler.add's result.
 */
package gradle.kotlin.dsl.accessors._fd535f5d4cbc931c4e2480e0f123e492

import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler

fun DependencyHandler.modImplementation(dependencyNotation: Any): Dependency? = add("modImplementation", dependencyNotation)
