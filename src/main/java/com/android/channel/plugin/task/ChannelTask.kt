package com.android.channel.plugin.task

import android.support.plugin.channel.verify.ApkVerify
import android.support.plugin.channel.writer.ChannelWriter
import com.android.channel.plugin.extension.ChannelConfigurationExtension
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import java.io.File

/** The loop that buildChannel<Variant> and rebuildChannel share. */
abstract class ChannelTask : DefaultTask() {

    /** Per channel: copies [baseApk] to [outputDir] as [apkName].apk, writes the channel, verifies the copy. */
    protected fun writeChannelApks(baseApk: File, extension: ChannelConfigurationExtension, outputDir: File, apkName: (String) -> String) {
        // A v3 APK can fail the v2 check, so either scheme is enough to count as signed.
        val v2OrV3 = { apk: File -> ApkVerify.verifyV2Signature(apk) || ApkVerify.verifyV3Signature(apk) }
        // The schemes that choose where the channel goes are the ones each copy is checked with.
        val inSigningBlock = v2OrV3(baseApk)
        // With no channels the loop writes nothing and does not fail.
        extension.getChannelList().forEach { channel ->
            val apk = baseApk.copyTo(File(outputDir, apkName(channel) + ".apk"), true)
            ChannelWriter.writeChannel(apk, channel, inSigningBlock)
            // fastMode skips the check. The first copy that fails stops the loop and leaves the
            // earlier copies in place.
            if (!extension.fastMode && !(if (inSigningBlock) v2OrV3(apk) else ApkVerify.verifyV1Signature(apk))) {
                throw GradleException("channel apk does not verify: $apk")
            }
            println("channel $channel written to $apk")
        }
    }

}
