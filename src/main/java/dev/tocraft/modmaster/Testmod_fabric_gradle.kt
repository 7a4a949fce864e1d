/*
 * Sets up a Fabric platform subproject of a multi-loader mod build by applying the shadow and
 * general plugins, naming the archive and reusing the access widener of testmod-common. The common
 * modules' named outputs go on the development classpaths, while only the production-transformed
 * testmod-common output is bundled by shadowJar, whose archive then feeds remapJar. All of this
 * runs in the init block, and getByName throws if a referenced task or extension does not exist.
 */
package dev.tocraft.modmaster

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import dev.architectury.plugin.ArchitectPluginExtension
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Project
import org.gradle.api.component.AdhocComponentWithVariants
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.tasks.bundling.Jar
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.project
import org.gradle.api.NamedDomainObjectProvider
import kotlin.script.experimental.jvm.runCompiledScript

class Testmod_fabric_gradle(internal val target: Project, private val scriptReceiver: Project) : PrecompiledProjectScript(target) {

    // Access Wideners will be sourced from the common project.
    val commonAccessWidener: RegularFileProperty =
        scriptReceiver.project(":testmod-common").extensions.getByName<LoomGradleExtensionAPI>("loom").accessWidenerPath

    val javaComponent: NamedDomainObjectProvider<AdhocComponentWithVariants>

    init {
        scriptReceiver.projectDir.mkdirs()

        plugins {
            id("com.gradleup.shadow")
            id("dev.tocraft.modmaster.general")
        }

        // Set the mod archive name
        scriptReceiver.extensions.configure<BasePluginExtension> {
            // Root property plus project name, so "mymod" and "testmod-fabric" give
            // "mymod-testmod-fabric"; a missing property makes the String cast throw.
            archivesName.set(scriptReceiver.rootProject.properties["archives_base_name"] as String + '-' + scriptReceiver.name)
        }

        // Only overrides Loom's setting when the common project actually defines a widener.
        if (commonAccessWidener.isPresent) {
            scriptReceiver.extensions.configure<LoomGradleExtensionAPI> {
                accessWidenerPath.set(commonAccessWidener)
            }
        }
        scriptReceiver.extensions.configure<ArchitectPluginExtension> {
            platformSetupLoomIde()
            fabric()
        }

        scriptReceiver.configurations {
            maybeCreate("common")
            maybeCreate("shadowCommon")
            // The three classpaths extend common so the named common classes compile and run in
            // development; shadowCommon is left unextended so it only feeds the shadow jar.
            maybeCreate("compileClasspath").extendsFrom(getByName("common"))
            maybeCreate("runtimeClasspath").extendsFrom(getByName("common"))
            maybeCreate("developmentFabric").extendsFrom(getByName("common"))
        }

        scriptReceiver.dependencies {
            // Fabric Loader is required to run the mod
            "modImplementation"("net.fabricmc:fabric-loader:${scriptReceiver.parent!!.properties["fabric_loader"]}")

            // Add the Fabric API
            "modApi"("net.fabricmc.fabric-api:fabric-api:${scriptReceiver.parent!!.properties["fabric"]}+${scriptReceiver.parent!!.properties["minecraft"]}")

            // Add the common modules to the dev environment of this module
            "common"(project(":testmod-common", "namedElements")) { isTransitive = false }
            "shadowCommon"(project(":testmod-common", "transformProductionFabric")) { isTransitive = false }

            // Add the shared :common module to the dev environment as well
            "common"(project(":common", "namedElements")) { isTransitive = false }
        }

        // Bundle the production common classes into the shadow jar.
        scriptReceiver.tasks.getByName<ShadowJar>("shadowJar") {
            exclude("architectury.common.json")
            // Restricts bundling to shadowCommon, so the project's own runtime dependencies are
            // not packed into the jar.
            configurations = listOf(project.configurations.get("shadowCommon"))
            archiveClassifier.set("dev-shadow")
        }

        scriptReceiver.tasks.getByName<RemapJarTask>("remapJar") {
            // remapJar remaps the shadowed jar instead of the plain jar, so it must wait for
            // shadowJar to finish.
            dependsOn(scriptReceiver.tasks.getByName<ShadowJar>("shadowJar"))
            inputFile.set(scriptReceiver.tasks.getByName<ShadowJar>("shadowJar").archiveFile)
        }

        scriptReceiver.tasks.getByName<Jar>("sourcesJar") {
            val commonSources = scriptReceiver.project(":testmod-common").tasks.getByName<Jar>("sourcesJar")
            dependsOn(commonSources)
            // Mapping archiveFile lazily unpacks the common sources jar only when this task runs,
            // after the dependsOn above has built it.
            from(commonSources.archiveFile.map { zipTree(it) })
        }

        javaComponent = scriptReceiver.components.named<AdhocComponentWithVariants>("java") {
            // Skipping shadowRuntimeElements keeps the dev-shadow jar out of the published java
            // component.
            withVariantsFromConfiguration(scriptReceiver.configurations.get("shadowRuntimeElements")) {
                skip()
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            runCompiledScript(Testmod_fabric_gradle::class.java, *args)
        }
    }
}
