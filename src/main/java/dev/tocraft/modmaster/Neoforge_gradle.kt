/*
 * Sets up a Gradle subproject as the NeoForge platform build of a multi-project mod. It applies
 * plugins, reuses the common project's access widener, bundles the common output into shaded and
 * remapped jars, merges sources, and sets up Modrinth, CurseForge and Maven publishing. The
 * constructor runs the init blocks and property initializers in the order they are declared, so
 * each block can use the fields declared above it. Versions, IDs and supported game versions are
 * read from the parent and root projects, and both upload targets publish the output of remapJar.
 */
package dev.tocraft.modmaster

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import com.modrinth.minotaur.ModrinthExtension
import dev.architectury.plugin.ArchitectPluginExtension
import kotlin.script.experimental.jvm.runCompiledScript
import net.darkhax.curseforgegradle.TaskPublishCurseForge
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Project
import org.gradle.api.component.AdhocComponentWithVariants
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar
import org.gradle.kotlin.dsl.*
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript

/** NeoForge platform build. */
class Neoforge_gradle(
    val target: Project,
    private val scriptProject: Project,
) : PrecompiledProjectScript(target) {
    init {
        // This block must run first. The extensions configured later, such as ModrinthExtension
        // and PublishingExtension, exist only after these plugins are applied.
        with(scriptProject) {
            scriptProject.projectDir.mkdirs()

            plugins {
                `maven-publish`
                id("com.gradleup.shadow")
                id("com.modrinth.minotaur")
                id("net.darkhax.curseforgegradle")
                id("dev.tocraft.modmaster.general")
            }

            // The root property archives_base_name must be set, because the cast to String fails
            // on null. For example, "mymod" in a project named "neoforge" gives "mymod-neoforge".
            configure<BasePluginExtension> {
                archivesName.set(
                    scriptProject.rootProject.properties["archives_base_name"] as String + "-" + scriptProject.name
                )
            }
        }
    }

    /**
     * Read while the object is being built. getByName throws if ":common" has no "loom" extension
     * registered at that point.
     */
    val commonAccessWidener: RegularFileProperty =
        scriptProject
            .project(":common")
            .extensions
            .getByName<LoomGradleExtensionAPI>("loom")
            .accessWidenerPath

    init {
        with(scriptProject) {
            // The widener is copied only when the common project sets one, so a build without a
            // widener keeps this project's default.
            if (commonAccessWidener.isPresent) {
                configure<LoomGradleExtensionAPI> {
                    accessWidenerPath.set(commonAccessWidener)
                }
            }
            configure<ArchitectPluginExtension> {
                platformSetupLoomIde()
                neoForge()
            }

            // maybeCreate reuses a configuration that already exists instead of failing. Only
            // "common" is added to the compile, runtime and dev classpaths; "shadowCommon" feeds
            // nothing but shadowJar.
            configurations {
                maybeCreate("common")
                maybeCreate("shadowCommon")
                maybeCreate("compileClasspath").extendsFrom(getByName("common"))
                maybeCreate("runtimeClasspath").extendsFrom(getByName("common"))
                maybeCreate("developmentNeoforge").extendsFrom(getByName("common"))
            }

            dependencies {
                // Throws if this project has no parent. The NeoForge version comes from the
                // parent's "neoforge" property.
                val parent = parent!!
                "neoForge"("net.neoforged:neoforge:${parent.properties["neoforge"]}")
                "common"(
                    project(":common", "namedElements").also { it.isTransitive = false }
                )
                "shadowCommon"(
                    project(":common", "transformProductionNeoForge").also { it.isTransitive = false }
                )
            }

            // Bundles only shadowCommon and leaves out the Fabric and common metadata files. The
            // "dev-shadow" classifier keeps this intermediate jar apart from the final remapped
            // jar.
            tasks.getByName<ShadowJar>("shadowJar") {
                exclude("fabric.mod.json")
                exclude("architectury.common.json")
                configurations.set(listOf(project.configurations["shadowCommon"]))
                archiveClassifier.set("dev-shadow")
            }

            // remapJar reads the shadow jar as its input. The explicit dependsOn makes shadowJar
            // run first.
            tasks.getByName<RemapJarTask>("remapJar") {
                dependsOn(tasks.getByName<ShadowJar>("shadowJar"))
                inputFile.set(tasks.getByName<ShadowJar>("shadowJar").archiveFile)
            }

            // Unpacks the common project's sources archive into this one. The dependsOn ensures
            // that archive exists before it is read.
            tasks.getByName<Jar>("sourcesJar") {
                val commonSourcesJar = project(":common").tasks.getByName<Jar>("sourcesJar")
                dependsOn(commonSourcesJar)
                from(commonSourcesJar.archiveFile.map { this@Neoforge_gradle.zipTree(it) })
            }

            // Leaves the shadow runtime variant out of the published "java" component, so the
            // Maven publication does not expose the dev-shadow jar.
            components.named<AdhocComponentWithVariants>("java") {
                withVariantsFromConfiguration(project.configurations["shadowRuntimeElements"]) {
                    skip()
                }
            }
        }
    }

    // ===== Upload Targets =====

    // --- Modrinth ---
    val modrinthId: Any? = scriptProject.parent!!.properties["modrinth_id"]

    init {
        with(scriptProject) {
            // Modrinth is configured only when the parent defines modrinth_id.
            if (modrinthId != null) {
                configure<ModrinthExtension> {
                    val parent = parent!!
                    token.set(System.getenv("MODRINTH_TOKEN"))
                    projectId.set(modrinthId as String)
                    // Builds the version string from the name and version, for example
                    // "neoforge-1.2.0".
                    versionNumber.set("${project.name}-${project.version}")
                    versionType.set(parent.properties["artifact_type"].toString())
                    uploadFile.set(tasks.getByName("remapJar"))
                    // Starts the game versions empty. They are filled from supported_versions at
                    // the end of this block.
                    gameVersions.set(emptyList<String>())
                    loaders.set(listOf("neoforge"))
                    changelog.set(rootProject.ext["releaseChangelog"] as String)

                    scriptProject.dependencies {
                        val project = scriptProject.project
                        // Dependency lists come from this project, not from the parent.
                        if (project.hasProperty("required_dependencies")) {
                            val deps = project.properties["required_dependencies"] as String
                            if (deps.isNotBlank()) {
                                // Entries are split on commas and trimmed. A blank property adds
                                // nothing.
                                deps.split(",").forEach { dep ->
                                    this@configure.required.project(dep.trim())
                                }
                            }
                        }
                        // Handled the same way as required_dependencies.
                        if (project.hasProperty("optional_dependencies")) {
                            val deps = project.properties["optional_dependencies"] as String
                            if (deps.isNotBlank()) {
                                deps.split(",").forEach { dep ->
                                    this@configure.optional.project(dep.trim())
                                }
                            }
                        }
                    }

                    // The parent's extra property supported_versions must hold a list of strings;
                    // the cast is unchecked. Each entry is trimmed before it is added.
                    val versions = parent.extra["supported_versions"] as List<String>
                    versions.forEach { version ->
                        gameVersions.add(version.trim())
                    }
                }
            }
        }
    }

    // --- CurseForge ---
    val cfId: Any? = scriptProject.parent!!.properties["curseforge_id"]

    init {
        with(scriptProject) {
            if (cfId != null) {
                // register is lazy, so this block runs only when the curseforge task is realized,
                // for example when it is run.
                tasks.register<TaskPublishCurseForge>("curseforge") {
                    val parent = scriptProject.parent!!
                    apiToken = System.getenv("CURSEFORGE_TOKEN")

                    // Uploads the remapJar output. Every setting below applies to that one upload.
                    upload(cfId.toString(), tasks.getByName("remapJar")).apply {
                        displayName = "${project.name}-${project.version}"
                        releaseType = parent.properties["artifact_type"].toString()
                        changelog = rootProject.ext["releaseChangelog"]
                        changelogType = "markdown"
                        addModLoader("neoforge")
                        // The parent's "java" property becomes a label; for example, 17 gives
                        // "Java 17".
                        addJavaVersion("Java ${parent.properties["java"]}")

                        // The dependency lists are parsed the same way as for Modrinth: split on
                        // commas, trimmed, and skipped when blank.
                        if (project.hasProperty("required_dependencies")) {
                            val deps = project.properties["required_dependencies"] as String
                            if (deps.isNotBlank()) {
                                deps.split(",").forEach { dep ->
                                    addRequirement(dep.trim())
                                }
                            }
                        }
                        if (project.hasProperty("optional_dependencies")) {
                            val deps = project.properties["optional_dependencies"] as String
                            if (deps.isNotBlank()) {
                                deps.split(",").forEach { dep ->
                                    addOptional(dep.trim())
                                }
                            }
                        }

                        val versions = parent.extra["supported_versions"] as List<String>
                        versions.forEach { version ->
                            addGameVersion(version.trim())
                        }
                    }
                }
            }

            configure<PublishingExtension> {
                publications {
                    create<MavenPublication>("mavenNeoForge") {
                        // Uses the same name scheme as archivesName, but the version comes from
                        // the root property mod_version rather than project.version.
                        artifactId = "${rootProject.properties["archives_base_name"]}-${project.name}"
                        version = rootProject.properties["mod_version"] as String
                        from(components["java"])
                    }
                }
                repositories {
                    // The remote repository is added only when MAVEN_PASS is set. Without it, the
                    // publication has no remote target.
                    if (System.getenv("MAVEN_PASS") != null) {
                        maven("https://maven.publisher.example/public") {
                            name = "PublisherMavenPublic"
                            credentials {
                                username = "publisher"
                                password = System.getenv("MAVEN_PASS")
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Entry point that hands this script class and the command-line arguments to
            // runCompiledScript.
            runCompiledScript(Neoforge_gradle::class.java, *args)
        }
    }
}
