/*
 * Configures a Fabric platform subproject so that it builds, bundles and publishes the classes of
 * the :common project. The init blocks and property initializers run top to bottom. The plugins
 * are applied first, so their extensions and tasks exist. Then commonAccessWidener is read from
 * :common's Loom extension, so :common must already have its plugins applied. Then the classpaths,
 * jars and publication are wired, and Modrinth and CurseForge uploads are set up only when the
 * parent has their ids. Values come from the parent's and root's properties and extras, and from
 * this project's own required_dependencies and optional_dependencies.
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

/** Fabric platform build. */
class Fabric_gradle(
    val target: Project,
    private val scriptProject: Project,
) : PrecompiledProjectScript(target) {
    /**
     * This block must stay first, because the configure<...> and tasks.getByName calls below fail
     * unless these plugins have already added their extensions and tasks.
     */
    init {
        with(scriptProject) {
            // Makes sure the project directory exists, even when the settings file includes a
            // folder that is not there.
            scriptProject.projectDir.mkdirs()

            plugins {
                `maven-publish`
                id("com.gradleup.shadow")
                id("com.modrinth.minotaur")
                id("net.darkhax.curseforgegradle")
                id("dev.tocraft.modmaster.general")
            }

            // The `as` binds before the `+`, so a missing archives_base_name throws a
            // NullPointerException while the plugin is applied. For example, "mymod" and project
            // "fabric" give "mymod-fabric".
            configure<BasePluginExtension> {
                archivesName.set(
                    scriptProject.rootProject.properties["archives_base_name"] as String + "-" + scriptProject.name
                )
            }
        }
    }

    /**
     * Read while the object is being built, so :common must already have the "loom" extension, or
     * getByName throws.
     */
    val commonAccessWidener: RegularFileProperty =
        scriptProject
            .project(":common")
            .extensions
            .getByName<LoomGradleExtensionAPI>("loom")
            .accessWidenerPath

    init {
        with(scriptProject) {
            // Presence is checked once, at apply time. A path that :common sets later is not
            // copied, and without a path Loom keeps its own default.
            if (commonAccessWidener.isPresent) {
                configure<LoomGradleExtensionAPI> {
                    accessWidenerPath.set(commonAccessWidener)
                }
            }
            // The tests check that these calls make the Architectury platform "fabric" and mark
            // the Loom IDE setup as done.
            configure<ArchitectPluginExtension> {
                platformSetupLoomIde()
                fabric()
            }

            // The compile, runtime and developmentFabric classpaths extend "common", so the
            // dev-form common classes are visible there. Only "shadowCommon" is bundled into the
            // jar. maybeCreate reuses a configuration that already exists.
            configurations {
                maybeCreate("common")
                maybeCreate("shadowCommon")
                maybeCreate("compileClasspath").extendsFrom(getByName("common"))
                maybeCreate("runtimeClasspath").extendsFrom(getByName("common"))
                maybeCreate("developmentFabric").extendsFrom(getByName("common"))
            }

            dependencies {
                // parent!! throws when the project has no parent. A missing property is inserted
                // as the text "null"; for example fabric=0.110.0 and minecraft=1.21.1 give
                // fabric-api:0.110.0+1.21.1. Both project dependencies are non-transitive, so only
                // :common's own output comes in.
                val parent = parent!!
                "modImplementation"("net.fabricmc:fabric-loader:${parent.properties["fabric_loader"]}")
                "modApi"("net.fabricmc.fabric-api:fabric-api:${parent.properties["fabric"]}+${parent.properties["minecraft"]}")
                "common"(
                    project(":common", "namedElements").also { it.isTransitive = false }
                )
                "shadowCommon"(
                    project(":common", "transformProductionFabric").also { it.isTransitive = false }
                )
            }

            // Bundles only shadowCommon, which is :common's production-transformed output. The
            // dev-shadow classifier keeps this jar's name apart from the remapped jar.
            tasks.getByName<ShadowJar>("shadowJar") {
                exclude("architectury.common.json")
                configurations.set(listOf(project.configurations["shadowCommon"]))
                archiveClassifier.set("dev-shadow")
            }

            // Remapping reads the shadow jar, so the bundled common classes are remapped too. The
            // dependsOn makes sure that jar is built first.
            tasks.getByName<RemapJarTask>("remapJar") {
                dependsOn(tasks.getByName<ShadowJar>("shadowJar"))
                inputFile.set(tasks.getByName<ShadowJar>("shadowJar").archiveFile)
            }

            // :common's sources jar must be built first, and its contents are then unpacked into
            // this project's sources jar.
            tasks.getByName<Jar>("sourcesJar") {
                val commonSourcesJar = project(":common").tasks.getByName<Jar>("sourcesJar")
                dependsOn(commonSourcesJar)
                from(commonSourcesJar.archiveFile.map { this@Fabric_gradle.zipTree(it) })
            }

            // The shadow jar's variant is left out of the java component, so the mavenFabric
            // publication below does not offer it.
            components.named<AdhocComponentWithVariants>("java") {
                withVariantsFromConfiguration(project.configurations["shadowRuntimeElements"]) {
                    skip()
                }
            }
        }
    }

    /**
     * When the parent has no modrinth_id, the Modrinth extension stays unconfigured and its
     * projectId stays absent.
     */
    val modrinthId: Any? = scriptProject.parent!!.properties["modrinth_id"]

    init {
        with(scriptProject) {
            if (modrinthId != null) {
                configure<ModrinthExtension> {
                    val parent = parent!!
                    // The token comes from the environment and is unset when MODRINTH_TOKEN is
                    // missing.
                    token.set(System.getenv("MODRINTH_TOKEN"))
                    projectId.set(modrinthId as String)
                    // For example project "fabric" at version 1.0.0 gives "fabric-1.0.0".
                    versionNumber.set("${project.name}-${project.version}")
                    versionType.set(parent.properties["artifact_type"].toString())
                    uploadFile.set(tasks.getByName("remapJar"))
                    // The list is emptied first and then filled from supported_versions further
                    // down.
                    gameVersions.set(emptyList<String>())
                    loaders.set(listOf("fabric"))
                    // The root script stores an empty string here when there is no CHANGELOG.md.
                    changelog.set(rootProject.ext["releaseChangelog"] as String)

                    // The dependencies block serves only as a scope. The calls inside go to the
                    // Modrinth extension through this@configure and add nothing to the dependency
                    // handler.
                    scriptProject.dependencies {
                        val project = scriptProject.project
                        // The value is a comma-separated list; "a, b" becomes a and b, and a blank
                        // value adds nothing.
                        if (project.hasProperty("required_dependencies")) {
                            val deps = project.properties["required_dependencies"] as String
                            if (deps.isNotBlank()) {
                                deps.split(",").forEach { dep ->
                                    this@configure.required.project(dep.trim())
                                }
                            }
                        }
                        if (project.hasProperty("optional_dependencies")) {
                            val deps = project.properties["optional_dependencies"] as String
                            if (deps.isNotBlank()) {
                                deps.split(",").forEach { dep ->
                                    this@configure.optional.project(dep.trim())
                                }
                            }
                        }
                    }

                    // The root keeps this list untrimmed, so each entry is trimmed here; " 1.21.1"
                    // becomes "1.21.1".
                    val versions = parent.extra["supported_versions"] as List<String>
                    versions.forEach { version ->
                        gameVersions.add(version.trim())
                    }
                }
            }
        }
    }

    /**
     * Without curseforge_id, no curseforge task is registered at all.
     */
    val cfId: Any? = scriptProject.parent!!.properties["curseforge_id"]

    init {
        with(scriptProject) {
            if (cfId != null) {
                // register is lazy: this block, and every property read inside it, runs only when
                // the task is first realized.
                tasks.register<TaskPublishCurseForge>("curseforge") {
                    val parent = scriptProject.parent!!
                    apiToken = System.getenv("CURSEFORGE_TOKEN")

                    // There is a single upload, of the remapJar task's output, and the settings
                    // below are applied to it.
                    upload(cfId.toString(), tasks.getByName("remapJar")).apply {
                        displayName = "${project.name}-${project.version}"
                        releaseType = parent.properties["artifact_type"].toString()
                        changelog = rootProject.ext["releaseChangelog"]
                        changelogType = "markdown"
                        addModLoader("fabric")
                        // For example java=21 gives "Java 21".
                        addJavaVersion("Java ${parent.properties["java"]}")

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

            // The artifactId is archives_base_name plus the project name, such as "mymod-fabric".
            // The version is the root's mod_version.
            configure<PublishingExtension> {
                publications {
                    create<MavenPublication>("mavenFabric") {
                        artifactId = "${rootProject.properties["archives_base_name"]}-${project.name}"
                        version = rootProject.properties["mod_version"] as String
                        from(components["java"])
                    }
                }
                repositories {
                    // The remote repository is added only when MAVEN_PASS is set, so without it
                    // the publication has no repositories.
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
            runCompiledScript(Fabric_gradle::class.java, *args)
        }
    }
}
