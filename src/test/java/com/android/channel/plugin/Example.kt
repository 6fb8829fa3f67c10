// Stands in for Gradle and AGP, which load the plugin in a real build, and for assembleRelease,
// which needs the Android SDK: a ProjectBuilder project applies the plugin by id and runs its tasks.
package com.android.channel.plugin

import com.android.build.gradle.AppExtension
import com.android.channel.plugin.extension.BuildChannelConfigurationExtension
import com.android.channel.plugin.extension.RebuildChannelConfigurationExtension
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/** An evaluated app project in [dir], with [channelFile] set for both tasks. */
fun channelProject(dir: File, channelFile: File): Project {
    // Gradle's module registry takes <module>/bin folders on java.class.path for an installation.
    listOf("base-annotations", "base-services", "core-api", "core", "dependency-management", "logging").forEach {
        // Gradle's module registry accepts these empty bin folders on java.class.path in place of
        // an installation.
        val bin = File("target/gradle-modules/$it/bin").absoluteFile.apply { mkdirs() }
        File(bin, "gradle-$it-classpath.properties").createNewFile()
        val classPath = System.getProperty("java.class.path")
        // The path is added only once, so repeated calls in one JVM do not grow the class path.
        if (bin.path !in classPath) System.setProperty("java.class.path", classPath + File.pathSeparator + bin)
    }
    // The project directory is rebuilt on each call, so tests never share state.
    dir.deleteRecursively()
    File(dir, "src/main").mkdirs()
    // The Android plugin wants a manifest, and an empty one is enough.
    File(dir, "src/main/AndroidManifest.xml").writeText("<manifest/>")
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name).build()
    project.plugins.apply("com.android.application")
    project.plugins.apply("com.android.channel")
    project.extensions.getByType(AppExtension::class.java).apply {
        namespace = "a.b"
        compileSdkVersion(33)
        defaultConfig.versionName = "1.0"
        defaultConfig.versionCode = 1
    }
    project.extensions.getByType(BuildChannelConfigurationExtension::class.java).channelFile = channelFile
    project.extensions.getByType(RebuildChannelConfigurationExtension::class.java).channelFile = channelFile
    (project as ProjectInternal).evaluate()
    return project
}

/** Puts [apk] where assembleRelease leaves the release APK. */
fun assembleRelease(project: Project, apk: File) {
    val variants = project.extensions.getByType(AppExtension::class.java).applicationVariants
    // Overwrite is on, so the same project can take another APK later.
    apk.copyTo(variants.first { it.name == "release" }.outputs.first().outputFile, true)
}

fun runTask(project: Project, name: String) {
    val task = project.tasks.getByName(name)
    // Actions run directly, with no dependencies and no up-to-date checks, so assemble never runs.
    task.actions.forEach { it.execute(task) }
}

/** ExampleKt <signed apk> <channel file> */
fun main(args: Array<String>) {
    val status = try {
        // The path is made absolute against the working directory, not the project directory. A
        // missing argument throws here and gives status 1.
        val project = channelProject(File("target/example"), File(args[1]).absoluteFile)
        project.extensions.getByType(RebuildChannelConfigurationExtension::class.java).sourceApk = File(args[0]).absoluteFile
        assembleRelease(project, File(args[0]))
        // Both tasks read the same APK, one as the assembled output and one as sourceApk.
        runTask(project, "buildChannelRelease")
        runTask(project, "rebuildChannel")
        0
    } catch (e: Exception) {
        e.printStackTrace()
        1
    }
    // Gradle leaves a non-daemon thread running.
    exitProcess(status)
}
