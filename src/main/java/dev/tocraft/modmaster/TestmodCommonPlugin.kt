/*
 * Applies itself by instantiating Testmod_common_gradle through reflection with the target project
 * given twice, and that constructor carries out the configuration.
 */
package dev.tocraft.modmaster

import java.lang.reflect.InvocationTargetException

import org.gradle.api.Plugin
import org.gradle.api.Project

class TestmodCommonPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        try {
            Class.forName("dev.tocraft.modmaster.Testmod_common_gradle")
                .getDeclaredConstructor(Project::class.java, Project::class.java)
                .newInstance(target, target)
        } catch (e: InvocationTargetException) {
            // Other reflection errors, such as a missing class, propagate as they are.
            throw e.targetException
        }
    }
}
