/*
 * Sets up a subproject for Architectury Loom, reading versions from its parent project's
 * properties. The loom plugin is applied first because the loom extension and the minecraft and
 * mappings configurations used afterwards come from it.
 */
package dev.tocraft.modmaster

import gradle.kotlin.dsl.accessors._c24a51d4b42e4129f55295cf58a0901d.loom
import gradle.kotlin.dsl.accessors._c24a51d4b42e4129f55295cf58a0901d.mappings
import gradle.kotlin.dsl.accessors._c24a51d4b42e4129f55295cf58a0901d.minecraft
import kotlin.script.experimental.jvm.runCompiledScript
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import org.gradle.api.Project
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript

class General_gradle(target: Project, project: Project) : PrecompiledProjectScript(target) {
    init {
        plugins {
            id("dev.architectury.loom")
        }

        project.extensions.configure<LoomGradleExtensionAPI> {
            silentMojangMappingsLicense()
        }

        project.dependencies {
            // The parent!! lookups throw on the root project, which has no parent.
            minecraft("com.mojang:minecraft:${project.parent!!.properties["minecraft"]}")

            mappings(project.loom.layered {
                officialMojangMappings()
                // Parchment is layered over the official mappings only when mappings is set;
                // minecraft 1.21 with mappings M gives parchment-1.21:M@zip.
                if (project.parent!!.properties["mappings"] != null) {
                    parchment("org.parchmentmc.data:parchment-${project.parent!!.properties["minecraft"]}:${project.parent!!.properties["mappings"]}@zip")
                }
            })
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(General_gradle::class.java, *args)
        }
    }
}
