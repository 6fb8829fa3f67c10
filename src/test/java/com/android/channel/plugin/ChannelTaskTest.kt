/*
 * Runs both channel tasks on fresh projects under target, with a fixture APK as the release output
 * or as sourceApk. Checks the output names, that each copy still verifies, and where the channel
 * went: the signing block pair for v2, the ZIP comment for v1.
 */
package com.android.channel.plugin

import android.support.plugin.channel.verify.ApkVerify
import android.support.plugin.channel.writer.ChannelWriter
import com.android.channel.plugin.extension.BuildChannelConfigurationExtension
import com.android.channel.plugin.extension.RebuildChannelConfigurationExtension
import org.gradle.api.GradleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

class ChannelTaskTest {

    private val channels = File("target/channels.txt").apply { writeText("google\nhuawei") }

    private fun apk(name: String) = File("src/test/resources/$name.apk")

    /**
     * A missing directory lists as null, which becomes an empty list; sorting by path lets the
     * tests index outputs, with google before huawei.
     */
    private fun written(dir: File) = dir.listFiles().orEmpty().sorted()

    // Whether the APK holds the channel's signing block pair: length, ID, value.
    private fun holdsPair(apk: File, channel: String) = String(apk.readBytes(), Charsets.ISO_8859_1).contains(String(
        ByteBuffer.allocate(12 + channel.length).order(ByteOrder.LITTLE_ENDIAN).putLong(4L + channel.length)
            .putInt(ChannelWriter.CHANNEL_BLOCK_ID).put(channel.toByteArray()).array(), Charsets.ISO_8859_1))

    @Test
    fun buildChannelWritesEachChannelIntoTheSigningBlock() {
        val project = channelProject(File("target/test-build"), channels)
        for (variant in listOf("Debug", "Release")) {
            // Each buildChannel task must depend on the matching assemble task, so the variant's
            // APK exists before channels are written.
            assertTrue(project.tasks.getByName("assemble$variant") in project.tasks.getByName("buildChannel$variant").dependsOn)
        }
        assembleRelease(project, apk("v2"))
        project.extensions.getByType(BuildChannelConfigurationExtension::class.java).apkNameFormat =
            "\${appName}-\${flavorName}-\${buildType}-\${versionName}-\${versionCode}"
        runTask(project, "buildChannelRelease")
        val apks = written(File(project.buildDir, "channel/release"))
        assertEquals(listOf("test-build-google-release-1.0-1.apk", "test-build-huawei-release-1.0-1.apk"), apks.map { it.name })
        assertTrue(apks.all { ApkVerify.verifyV2Signature(it) } && holdsPair(apks[0], "google") && holdsPair(apks[1], "huawei"))
    }

    // v1 alone and the ZIP comment are checked through rebuildChannel, which shares the loop.
    @Test
    fun buildChannelRules() {
        val project = channelProject(File("target/test-rules"), channels)
        val extension = project.extensions.getByType(BuildChannelConfigurationExtension::class.java)
        val output = File(project.buildDir, "channel/release")
        // With no v1, v2 or v3 signature the channel goes to the ZIP comment and v1 verification
        // fails, so the first run throws.
        assembleRelease(project, apk("unsigned"))
        assertThrows(GradleException::class.java) { runTask(project, "buildChannelRelease") }
        // fastMode skips verification, so both copies are kept; the output is cleared first so
        // only this run's files count.
        extension.fastMode = true
        output.deleteRecursively()
        runTask(project, "buildChannelRelease")
        assertEquals(2, written(output).size)
        // An empty name format is expected to fail with GradleException.
        extension.apkNameFormat = ""
        assertThrows(GradleException::class.java) { runTask(project, "buildChannelRelease") }
        extension.apkNameFormat = "\${flavorName}"
        // A missing channel file is expected to give no APKs and no exception.
        extension.channelFile = File("missing.txt")
        output.deleteRecursively()
        runTask(project, "buildChannelRelease")
        assertEquals(0, written(output).size)
    }

    @Test
    fun rebuildChannelWritesEachChannelAsTheZipComment() {
        val project = channelProject(File("target/test-rebuild"), channels)
        val extension = project.extensions.getByType(RebuildChannelConfigurationExtension::class.java)
        val output = File(project.buildDir, "rebuildChannel")
        // The v1 fixture leads the loop to the ZIP comment, and the names follow sourceApk's base
        // name plus the channel.
        extension.sourceApk = apk("v1")
        runTask(project, "rebuildChannel")
        assertEquals(listOf("v1-google.apk", "v1-huawei.apk"), written(output).map { it.name })
        assertTrue(written(output).all { ApkVerify.verifyV1Signature(it) })
        assertEquals(listOf("google", "huawei"), written(output).map { ZipFile(it).use { zip -> zip.comment } })
        // Pointing sourceApk at a directory must write nothing and not throw.
        extension.sourceApk = output
        output.deleteRecursively()
        runTask(project, "rebuildChannel")
        assertEquals(0, written(output).size)
    }

}
