/*
 * Configures a subproject as the shared code module, entirely from its initializer. It applies the
 * general and maven-publish plugins, names the archive, publishes the jar through a dev
 * configuration, and targets common() at whichever loaders the parent project declares. It then
 * adds fabric-loader and registers a Maven publication. Every value is read from root or parent
 * project properties, so those must exist before the plugin is applied.
 */
package dev.tocraft.modmaster

import dev.architectury.plugin.ArchitectPluginExtension

import gradle.kotlin.dsl.accessors._fd535f5d4cbc931c4e2480e0f123e492.modImplementation

import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.maven
import kotlin.script.experimental.jvm.runCompiledScript

@Suppress("unused", "UNCHECKED_CAST", "USELESS_CAST")
class Common_gradle(
    target: Project,
    private val scriptReceiver: Project
) : PrecompiledProjectScript(target) {
    /**
     * All configuration runs here in declaration order, so constructing the class is what applies
     * it.
     */
    init {
        scriptReceiver.projectDir.mkdirs()
        plugins {
            id("dev.tocraft.modmaster.general")
            id("maven-publish")
        }
        scriptReceiver.extensions.configure<BasePluginExtension> {
            // With archives_base_name=mymod and a project named common, this gives mymod-common;
            // the cast throws if the root property is absent.
            archivesName = (scriptReceiver.rootProject.properties["archives_base_name"] as String) + "-" + scriptReceiver.name
        }
        scriptReceiver.configurations {
            // maybeCreate reuses an existing dev configuration rather than failing on a duplicate.
            maybeCreate("dev")
        }
        scriptReceiver.artifacts {
            add("dev", scriptReceiver.tasks["jar"])
        }
        scriptReceiver.extensions.configure<ArchitectPluginExtension> {
            val platforms = arrayListOf<String>()
            // Only the presence of the parent property counts, so any value, even "false", enables
            // the platform; parent!! fails on a root project.
            if (scriptReceiver.parent!!.properties["fabric"] != null) {
                platforms.add("fabric")
            }

            if (scriptReceiver.parent!!.properties["forge"] != null) {
                platforms.add("forge")
            }

            if (scriptReceiver.parent!!.properties["neoforge"] != null) {
                platforms.add("neoforge")
            }

            // A parent with fabric and neoforge properties yields [fabric, neoforge], in check
            // order; with none set, an empty list is passed.
            common(platforms)
        }
        scriptReceiver.dependencies {
            // If fabric_loader is unset, interpolation puts the text null into the coordinate.
            modImplementation("net.fabricmc:fabric-loader:${scriptReceiver.parent!!.properties["fabric_loader"]}")
        }
        scriptReceiver.extensions.configure<PublishingExtension> {
            publications { 
                create<MavenPublication>("mavenCommon") {
                    // Unlike archivesName, the artifactId has no project-name suffix.
                    artifactId = scriptReceiver.rootProject.properties["archives_base_name"] as String
                    version = scriptReceiver.rootProject.properties["mod_version"] as String
                    from(scriptReceiver.components["java"])
                }

            }
            repositories {
                // The repository is registered only when MAVEN_PASS is set, which also supplies
                // the password.
                if (System.getenv("MAVEN_PASS") != null) {
                    maven("https://maven.example/public") {
                        name = "ExampleMavenPublic"
                        credentials {
                            username = "example-user"
                            password = System.getenv("MAVEN_PASS")
                        }
                    }
                }

            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Common_gradle::class.java, *args)
        }
    }
}
