/*
 * Applies itself by reflectively constructing Root_gradle, passing the target project as both
 * arguments, so that constructor performs all setup.
 */
package dev.tocraft.modmaster

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class RootPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            Class.forName("dev.tocraft.modmaster.Root_gradle")
                .getDeclaredConstructor(Project::class.java, Project::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Rethrows the constructor's real exception rather than the reflection wrapper.
            throw e.targetException
        }
    }
}
