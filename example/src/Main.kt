// The host's part of `gradle` on a mod folder, and no more: it reads the folder the way Gradle
// does, builds the projects with ProjectBuilder, applies each build file's plugin ids, prints what
// they configured and runs the actions of the tasks named after the folder.
package example

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import com.modrinth.minotaur.ModrinthExtension
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder

/** The root, then each include of settings.gradle.kts in order, with the plugin ids of its build file. */
fun loadMod(dir: File): Map<Project, List<String>> {
    // The root takes the folder's name, so its children resolve as `:<include>` under it.
    val root = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    // Collects every quoted string inside each `include(...)` in file order. For example,
    // `include("common", "fabric")` yields `common`, then `fabric`.
    val includes = Regex("include\\(([^)]*)\\)").findAll(File(dir, "settings.gradle.kts").readText())
        .flatMap { Regex("\"([^\"]+)\"").findAll(it.groupValues[1]) }.map { it.groupValues[1] }
    // Each include becomes a child of the root whose directory is the folder plus the include
    // name, used directly as a relative path.
    val projects = listOf(root) + includes.map {
        ProjectBuilder.builder().withParent(root).withName(it).withProjectDir(File(dir, it)).build()
    }
    // `associateWith` keeps the list order, root first, which later decides the order in which
    // plugins are applied.
    return projects.associateWith { project ->
        File(project.projectDir, "gradle.properties").takeIf { it.exists() }?.reader()?.use { reader ->
            Properties().apply { load(reader) }.forEach { (key, value) -> project.extensions.extraProperties[key as String] = value }
        }
        // Only literal `id("...")` calls match. For example, `id("java") version "1"` yields
        // `java`. A missing build file makes `readText` throw.
        Regex("id\\(\"([^\"]+)\"\\)").findAll(File(project.projectDir, "build.gradle.kts").readText()).map { it.groupValues[1] }.toList()
    }
}

/**
 * Null parts of a module coordinate print as `null`.
 */
fun describe(dependency: Dependency) = if (dependency is ProjectDependency) {
    "project(${dependency.path}, ${dependency.targetConfiguration}, transitive=${dependency.isTransitive})"
} else {
    "${dependency.group}:${dependency.name}:${dependency.version}"
}

fun printProject(project: Project) {
    fun line(key: String, value: Any?) = println("  $key = $value")
    println(project.path)
    line("version", project.version)
    project.extensions.findByType(BasePluginExtension::class.java)?.let { line("archivesName", it.archivesName.get()) }
    // A configuration is listed if it or one of its direct parents declares dependencies, so a
    // classpath that only extends `common` still shows.
    project.configurations.filter { conf -> (conf.extendsFrom + listOf(conf)).any { it.dependencies.isNotEmpty() } }.forEach { conf ->
        line("configurations.${conf.name}", "${conf.dependencies.map(::describe)} extendsFrom ${conf.extendsFrom.map { it.name }}")
    }
    project.extensions.findByType(LoomGradleExtensionAPI::class.java)?.accessWidenerPath?.orNull?.let { line("accessWidener", it) }
    (project.tasks.findByName("shadowJar") as ShadowJar?)?.let {
        line("shadowJar", "classifier ${it.archiveClassifier.get()}, excludes ${it.excludes}, configurations ${it.configurations.get().map { c -> c.name }}")
    }
    (project.tasks.findByName("remapJar") as RemapJarTask?)?.inputFile?.orNull?.let { line("remapJar.input", it) }
    // Task entries print as paths; any other entry prints through its own `toString`.
    project.tasks.findByName("sourcesJar")?.let { jar -> line("sourcesJar.dependsOn", jar.dependsOn.map { (it as? Task)?.path ?: it }) }
    project.extensions.findByType(PublishingExtension::class.java)?.let { publishing ->
        publishing.publications.withType(MavenPublication::class.java).forEach { line("publication.${it.name}", "${it.groupId}:${it.artifactId}:${it.version}") }
        // Repositories that are not Maven print a null URL.
        publishing.repositories.forEach { line("repository.${it.name}", (it as? MavenArtifactRepository)?.url) }
    }
    // Skipped unless a project id is set; after that, each other property's `get()` throws if it
    // is unset.
    project.extensions.findByType(ModrinthExtension::class.java)?.takeIf { it.projectId.isPresent }?.let {
        line("modrinth", "${it.projectId.get()} ${it.versionNumber.get()} ${it.versionType.get()} loaders ${it.loaders.get()} " +
            "gameVersions ${it.gameVersions.get()} required ${it.required.projects} optional ${it.optional.projects}")
    }
}

/** `Main <mod folder> [task...]` */
fun main(args: Array<String>) {
    val projects = loadMod(File(args[0]).absoluteFile)
    // Plugins are applied project by project in map order, so a script that reads another
    // project's extensions when it is built needs that project listed earlier.
    projects.forEach { (project, ids) -> ids.forEach(project.pluginManager::apply) }
    // Printing waits until every project has had its plugins applied.
    projects.keys.forEach(::printProject)
    for (name in args.drop(1)) {
        // Only each task's own actions run, in every project that has the name. Dependencies and
        // up-to-date checks are not followed.
        projects.keys.mapNotNull { it.tasks.findByName(name) }.forEach { task -> task.actions.forEach { it.execute(task) } }
    }
    // Reached only if nothing above threw; the JVM ends with status 0.
    exitProcess(0)
}
