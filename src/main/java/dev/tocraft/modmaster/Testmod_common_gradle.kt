/*
 * Sets up a shared test-mod project on the modmaster general plugin, using the root's
 * archives_base_name and the parent's platform and loader properties, and publishing its jar
 * through a dev configuration.
 */
package dev.tocraft.modmaster

import dev.architectury.plugin.ArchitectPluginExtension
import gradle.kotlin.dsl.accessors._c24a51d4b42e4129f55295cf58a0901d.modImplementation
import kotlin.script.experimental.jvm.runCompiledScript
import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.project
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript

class Testmod_common_gradle(target: Project, project: Project) : PrecompiledProjectScript(target) {
    init {
        // mkdirs leaves an existing directory untouched.
        project.projectDir.mkdirs()

        plugins {
            id("dev.tocraft.modmaster.general")
        }

        project.extensions.configure<BasePluginExtension> {
            // The as String cast throws if the root lacks archives_base_name; with mod and a
            // project named testmod-common the name is mod-testmod-common.
            archivesName = "${project.rootProject.properties["archives_base_name"] as String}-${project.name}"
        }

        project.configurations {
            // maybeCreate returns the existing dev configuration rather than failing if it is
            // already defined.
            maybeCreate("dev")
        }

        project.artifacts {
            add("dev", project.tasks["jar"])
        }

        project.extensions.configure<ArchitectPluginExtension> {
            // A platform is listed when the parent merely defines its property, whatever the
            // value; order is fabric, forge, neoforge.
            val platforms = arrayListOf<String>()
            if (project.parent!!.properties["fabric"] != null) {
                platforms.add("fabric")
            }
            if (project.parent!!.properties["forge"] != null) {
                platforms.add("forge")
            }
            if (project.parent!!.properties["neoforge"] != null) {
                platforms.add("neoforge")
            }
            common(platforms)
        }

        project.dependencies {
            "implementation"(project(":common", "namedElements"))
            modImplementation("net.fabricmc:fabric-loader:${project.parent!!.properties["fabric_loader"]}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Testmod_common_gradle::class.java, *args)
        }
    }
}
