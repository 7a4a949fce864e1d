/*
 * Applies the plugin by loading Fabric_gradle by name and constructing it with the target project
 * twice, so its constructor configures the project.
 */
package dev.tocraft.modmaster

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class FabricPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            // The precompiled script class configures the project from its constructor
            val buildScriptClass = Class.forName("dev.tocraft.modmaster.Fabric_gradle")
            buildScriptClass.getDeclaredConstructor(Project::class.java, Project::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so the constructor's own exception reaches the build.
            throw e.targetException
        }
    }
}
