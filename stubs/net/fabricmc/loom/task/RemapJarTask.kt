// Stand-in for Architectury Loom's `remapJar`: a jar of its input file. The game's mappings can't
// be had, so nothing is renamed.
package net.fabricmc.loom.task

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.bundling.Jar

abstract class RemapJarTask : Jar() {
    @get:InputFile
    abstract val inputFile: RegularFileProperty

    init {
        from(inputFile.map { project.zipTree(it) })
    }
}
