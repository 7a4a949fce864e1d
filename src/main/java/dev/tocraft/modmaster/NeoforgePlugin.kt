/*
 * Applies itself by reflectively building Neoforge_gradle with the target project for both
 * constructor arguments, and that constructor does the configuring.
 */
package dev.tocraft.modmaster

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class NeoforgePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            Class.forName("dev.tocraft.modmaster.Neoforge_gradle")
                .getDeclaredConstructor(Project::class.java, Project::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so the constructor's own error surfaces.
            throw e.targetException
        }
    }
}
