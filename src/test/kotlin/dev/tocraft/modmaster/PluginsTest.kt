/*
 * Checks the build scripts by running them on a fresh temporary copy of example/mymod. Each copy
 * is loaded with loadMod, and each project's plugin ids are applied in map order, as the example's
 * main does. mod() lets a test edit the copied properties files before loading and run code after
 * each project's plugins. sample is one shared, unedited load that most tests read. The assert
 * helpers check what the platform and test-mod projects have in common. The expected values, such
 * as mymod, 1.0.0 and the upload ids, are the ones in the copied folder's properties files.
 */
package dev.tocraft.modmaster

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import com.modrinth.minotaur.ModrinthExtension
import dev.architectury.plugin.ArchitectPluginExtension
import example.describe
import example.loadMod
import java.io.File
import java.util.Properties
import kotlin.io.path.createTempDirectory
import net.darkhax.curseforgegradle.TaskPublishCurseForge
import net.fabricmc.loom.api.LoomGradleExtensionAPI
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Project
import org.gradle.api.internal.component.SoftwareComponentInternal
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The jobs, on a copy of the example's mod folder, loaded and applied as the example does. */
class PluginsTest {
    companion object {
        /**
         * The copied CHANGELOG.md is expected to hold exactly this text. Both the root extra and
         * the uploads' changelogs are compared with it.
         */
        const val CHANGELOG = "# 1.0.0\n- First release.\n"

        /** [prepare] edits the copied folder; [configure] runs after a project's plugins, as its build file would. */
        fun mod(prepare: File.() -> Unit = {}, configure: (Project) -> Unit = {}): Map<String, Project> {
            // Each call gets its own directory, so one test's edits never reach sample or another
            // test.
            val dir = createTempDirectory("mymod").toFile()
            // The relative path is resolved against the working directory, so the tests must run
            // from the folder that holds example/.
            File("example/mymod").copyRecursively(dir)
            dir.prepare()
            // onEach keeps the map's order, so configure runs after this project's plugins and
            // before the next project's plugins are applied.
            return loadMod(dir).onEach { (project, ids) ->
                ids.forEach(project.pluginManager::apply)
                configure(project)
            }.keys.associateBy { it.path }
        }

        /**
         * Built on first use and shared, so tests must only read it.
         */
        val sample by lazy { mod() }
    }

    /**
     * Reads a properties file under this directory, sets each key or removes it when the value is
     * null, and writes the file back. The rewrite drops the file's comments and ordering.
     */
    private fun File.edit(file: String, vararg changes: Pair<String, String?>) {
        val properties = Properties().apply { resolve(file).reader().use { load(it) } }
        changes.forEach { (key, value) -> if (value == null) properties.remove(key) else properties[key] = value }
        resolve(file).writer().use { properties.store(it, null) }
    }

    /**
     * Lists only the configuration's own dependencies, not those it inherits through extendsFrom.
     */
    private fun Project.deps(configuration: String) = configurations.getByName(configuration).dependencies.map(::describe)

    private val Project.loom get() = extensions.getByType(LoomGradleExtensionAPI::class.java)

    private val Project.architectury get() = extensions.getByType(ArchitectPluginExtension::class.java)

    private fun assertArchivesName(project: Project) =
        assertEquals("mymod-${project.name}", project.extensions.getByType(BasePluginExtension::class.java).archivesName.get())

    /**
     * single() fails unless the "dev" configuration has exactly one artifact, and that artifact
     * must be the jar task's output.
     */
    private fun assertDevJar(project: Project) =
        assertEquals((project.tasks.getByName("jar") as Jar).archiveFile.get().asFile, project.configurations.getByName("dev").artifacts.single().file)

    private fun assertPublication(project: Project, name: String, artifactId: String) {
        val publishing = project.extensions.getByType(PublishingExtension::class.java)
        val publication = publishing.publications.getByName(name) as MavenPublication
        assertEquals("$artifactId:1.0.0", "${publication.artifactId}:${publication.version}")
        // Only passes when MAVEN_PASS is unset in the test environment.
        assertTrue(publishing.repositories.isEmpty(), "no remote repository without MAVEN_PASS")
    }

    /** What the platform and test-mod scripts share; [platform] as in `transformProductionNeoForge`. */
    private fun assertPlatform(project: Project, common: String, platform: String, jsonExcludes: List<String>) {
        assertArchivesName(project)
        assertEquals(platform.lowercase(), project.architectury.platform)
        assertTrue(project.architectury.loomIdeSetUp)
        // "NeoForge" gives "developmentNeoforge" and "Fabric" gives "developmentFabric".
        val development = "development" + platform.lowercase().replaceFirstChar(Char::uppercase)
        listOf("compileClasspath", "runtimeClasspath", development).forEach {
            assertTrue(project.configurations.getByName("common") in project.configurations.getByName(it).extendsFrom, it)
        }
        // first() because the test-mod projects add a second "common" dependency, on :common,
        // after the one on their own common project.
        assertEquals("project($common, namedElements, transitive=false)", project.deps("common").first())
        assertEquals(listOf("project($common, transformProduction$platform, transitive=false)"), project.deps("shadowCommon"))
        val shadowJar = project.tasks.getByName("shadowJar") as ShadowJar
        assertEquals("dev-shadow", shadowJar.archiveClassifier.get())
        // Only the .json excludes are compared, so other excludes do not affect the result.
        assertEquals(jsonExcludes, shadowJar.excludes.filter { it.endsWith(".json") })
        assertEquals(listOf(project.configurations.getByName("shadowCommon")), shadowJar.configurations.get().toList())
        assertEquals(shadowJar.archiveFile.get(), (project.tasks.getByName("remapJar") as RemapJarTask).inputFile.get())
        // dependsOn must be exactly that one task, with nothing else added.
        assertEquals(setOf(project.project(common).tasks.getByName("sourcesJar")), project.tasks.getByName("sourcesJar").dependsOn)
        // Checks the usages that the java component exposes, which must not include the skipped
        // shadow variant.
        assertFalse("shadowRuntimeElements" in (project.components.getByName("java") as SoftwareComponentInternal).usages.map { it.name })
    }

    @Test
    fun `root gives every subproject java with sources, Architectury and the mod version, and the root its extras`() {
        val root = sample.getValue(":")
        (sample.values - root).forEach {
            assertEquals("1.0.0", it.version)
            assertNotNull(it.tasks.findByName("sourcesJar"))
            assertNotNull(it.extensions.findByType(ArchitectPluginExtension::class.java))
        }
        assertEquals(CHANGELOG, root.extensions.extraProperties["releaseChangelog"])
        // The root keeps the raw split, leading space included; the upload tests expect the
        // trimmed form.
        assertEquals(listOf("1.21", " 1.21.1"), root.extensions.extraProperties["supported_versions"])
        // Deleting CHANGELOG.md must leave an empty string, not a missing extra.
        val withoutChangelog = mod({ resolve("CHANGELOG.md").delete() }).getValue(":")
        assertEquals("", withoutChangelog.extensions.extraProperties["releaseChangelog"])
    }

    @Test
    fun `general applies Loom with the licence silenced and adds minecraft`() {
        val common = sample.getValue(":common")
        assertTrue(common.loom.mojangMappingsLicenseSilenced)
        assertEquals(listOf("com.mojang:minecraft:1.21.1"), common.deps("minecraft"))
    }

    @Test
    fun `the Parchment layer comes only with the parent's mappings`() {
        val parchment = "loom:layered:mojang+org.parchmentmc.data:parchment-1.21.1:2024.11.17@zip"
        assertEquals(listOf(parchment), sample.getValue(":common").deps("mappings"))
        // Removing the root's mappings property leaves only the plain mojang layer.
        val plain = mod({ edit("gradle.properties", "mappings" to null) })
        assertEquals(listOf("loom:layered:mojang"), plain.getValue(":common").deps("mappings"))
    }

    @Test
    fun `common names its archives, exposes the dev jar, adds fabric-loader and publishes mavenCommon`() {
        val common = sample.getValue(":common")
        assertArchivesName(common)
        assertDevJar(common)
        assertEquals(listOf("net.fabricmc:fabric-loader:0.16.9"), common.deps("modImplementation"))
        assertPublication(common, "mavenCommon", "mymod")
    }

    @Test
    fun `the common platforms follow which of fabric, forge and neoforge the parent has, in that order`() {
        // Adding forge gives all three platforms in a fixed order, and removing fabric leaves only
        // neoforge.
        val all = mod({ edit("gradle.properties", "forge" to "47.1.0") })
        val noFabric = mod({ edit("gradle.properties", "fabric" to null) })
        for (common in listOf(":common", ":testmod-common")) {
            assertEquals(listOf("fabric", "forge", "neoforge"), all.getValue(common).architectury.platforms)
            assertEquals(listOf("neoforge"), noFabric.getValue(common).architectury.platforms)
        }
    }

    @Test
    fun `fabric sets up the Fabric platform module`() {
        val fabric = sample.getValue(":fabric")
        assertPlatform(fabric, ":common", "Fabric", listOf("architectury.common.json"))
        assertEquals(listOf("net.fabricmc:fabric-loader:0.16.9"), fabric.deps("modImplementation"))
        assertEquals(listOf("net.fabricmc.fabric-api:fabric-api:0.110.0+1.21.1"), fabric.deps("modApi"))
        assertPublication(fabric, "mavenFabric", "mymod-fabric")
    }

    @Test
    fun `neoforge sets up the NeoForge platform module`() {
        val neoforge = sample.getValue(":neoforge")
        assertPlatform(neoforge, ":common", "NeoForge", listOf("fabric.mod.json", "architectury.common.json"))
        assertEquals(listOf("net.neoforged:neoforge:21.1.77"), neoforge.deps("neoForge"))
        assertPublication(neoforge, "mavenNeoForge", "mymod-neoforge")
    }

    @Test
    fun `modrinth uploads the remapped jar with the release's settings`() {
        for (loader in listOf("fabric", "neoforge")) {
            val project = sample.getValue(":$loader")
            val modrinth = project.extensions.getByType(ModrinthExtension::class.java)
            // The four provider values are compared as one list, in the same order as the expected
            // values.
            assertEquals(listOf("AbCdEf12", "$loader-1.0.0", "release", CHANGELOG),
                listOf(modrinth.projectId, modrinth.versionNumber, modrinth.versionType, modrinth.changelog).map { it.get() })
            assertEquals(project.tasks.getByName("remapJar"), modrinth.uploadFile.get())
            assertEquals(listOf(loader), modrinth.loaders.get())
            // The trimmed form of the root's supported_versions.
            assertEquals(listOf("1.21", "1.21.1"), modrinth.gameVersions.get())
        }
    }

    @Test
    fun `curseforge uploads the remapped jar with the release's settings`() {
        for (loader in listOf("fabric", "neoforge")) {
            val project = sample.getValue(":$loader")
            val upload = (project.tasks.getByName("curseforge") as TaskPublishCurseForge).uploads.single()
            assertEquals(listOf("123456", "$loader-1.0.0", "release", CHANGELOG, "markdown"),
                listOf(upload.projectId, upload.displayName, upload.releaseType, upload.changelog, upload.changelogType))
            assertEquals(project.tasks.getByName("remapJar"), upload.file)
            assertEquals(listOf(loader), upload.modLoaders)
            assertEquals(listOf("Java 21"), upload.javaVersions)
            assertEquals(listOf("1.21", "1.21.1"), upload.gameVersions)
        }
    }

    @Test
    fun `uploads are set up only with their project ids`() {
        // Both ids are removed at once, so neither upload should be set up.
        val projects = mod({ edit("gradle.properties", "modrinth_id" to null, "curseforge_id" to null) })
        for (loader in listOf(":fabric", ":neoforge")) {
            assertFalse(projects.getValue(loader).extensions.getByType(ModrinthExtension::class.java).projectId.isPresent)
            assertNull(projects.getValue(loader).tasks.findByName("curseforge"))
        }
    }

    @Test
    fun `upload dependencies are trimmed and a blank property adds none`() {
        // Writes the same pair into both platform projects' properties. It returns, for :fabric
        // and then :neoforge, the Modrinth required and optional lists followed by the CurseForge
        // requirements and optionals.
        fun uploads(required: String, optional: String) = mod({
            listOf("fabric", "neoforge").forEach { edit("$it/gradle.properties", "required_dependencies" to required, "optional_dependencies" to optional) }
        }).let { projects ->
            listOf(":fabric", ":neoforge").map { projects.getValue(it) }.map { project ->
                val modrinth = project.extensions.getByType(ModrinthExtension::class.java)
                val upload = (project.tasks.getByName("curseforge") as TaskPublishCurseForge).uploads.single()
                listOf(modrinth.required.projects, modrinth.optional.projects, upload.requirements, upload.optionals)
            }
        }
        val trimmed = listOf(listOf("a", "b"), listOf("c", "d"), listOf("a", "b"), listOf("c", "d"))
        // Spaces on either side of a comma are trimmed, so "c , d" gives c and d.
        assertEquals(listOf(trimmed, trimmed), uploads("a, b", "c , d"))
        // Both a space-only value and an empty value give four empty lists for each of the two
        // projects.
        assertEquals(List(2) { List(4) { listOf<String>() } }, uploads(" ", ""))
    }

    @Test
    fun `testmod-common builds on common`() {
        val testmod = sample.getValue(":testmod-common")
        assertArchivesName(testmod)
        assertDevJar(testmod)
        assertEquals(listOf("fabric", "neoforge"), testmod.architectury.platforms)
        // Unlike the platform projects, this dependency on :common is transitive.
        assertEquals(listOf("project(:common, namedElements, transitive=true)"), testmod.deps("implementation"))
        assertEquals(listOf("net.fabricmc:fabric-loader:0.16.9"), testmod.deps("modImplementation"))
    }

    @Test
    fun `testmod-fabric sets up the Fabric test mod`() {
        val testmod = sample.getValue(":testmod-fabric")
        assertPlatform(testmod, ":testmod-common", "Fabric", listOf("architectury.common.json"))
        // last() picks the :common dependency that is added after the one on :testmod-common.
        assertEquals("project(:common, namedElements, transitive=false)", testmod.deps("common").last())
        assertEquals(listOf("net.fabricmc:fabric-loader:0.16.9"), testmod.deps("modImplementation"))
        assertEquals(listOf("net.fabricmc.fabric-api:fabric-api:0.110.0+1.21.1"), testmod.deps("modApi"))
    }

    @Test
    fun `testmod-neoforge sets up the NeoForge test mod`() {
        val testmod = sample.getValue(":testmod-neoforge")
        assertPlatform(testmod, ":testmod-common", "NeoForge", listOf("fabric.mod.json", "architectury.common.json"))
        assertEquals("project(:common, namedElements, transitive=false)", testmod.deps("common").last())
        assertEquals(listOf("net.neoforged:neoforge:21.1.77"), testmod.deps("neoForge"))
    }

    @Test
    fun `platform and test-mod scripts copy the access widener only when their common project sets one`() {
        // Sets a path on every project whose name ends in "common". That happens right after its
        // plugins and before any later project applies its own, so the platform scripts find the
        // path present.
        val projects = mod(configure = {
            if (it.name.endsWith("common")) it.loom.accessWidenerPath.set(it.file("${it.name}.accesswidener"))
        })
        val copied = mapOf(":fabric" to "common", ":neoforge" to "common", ":testmod-fabric" to "testmod-common", ":testmod-neoforge" to "testmod-common")
        copied.forEach { (path, common) ->
            assertEquals("$common.accesswidener", projects.getValue(path).loom.accessWidenerPath.get().asFile.name)
            // The unedited sample sets no path, so nothing is copied there.
            assertFalse(sample.getValue(path).loom.accessWidenerPath.isPresent)
        }
    }

    @Test
    fun `a missing archives_base_name fails the apply`() {
        val error = assertThrows<Exception> { mod({ edit("gradle.properties", "archives_base_name" to null) }) }
        // The failure may arrive wrapped by the plugin apply, so the test walks the whole cause
        // chain looking for the NullPointerException that the `as String` cast throws.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it is NullPointerException })
    }
}
