/*
 * Writes one channel APK per channel from the configured sourceApk into baseOutputDir, through the
 * loop shared with buildChannel.
 */
package com.android.channel.plugin.task

import com.android.channel.plugin.extension.RebuildChannelConfigurationExtension
import org.gradle.api.tasks.TaskAction

/** rebuildChannel: one APK per channel from an APK built earlier, sourceApk. */
open class RebuildChannelTask : ChannelTask() {

    private lateinit var mRebuildChannelExtension: RebuildChannelConfigurationExtension

    fun setMRebuildChannelExtension(extension: RebuildChannelConfigurationExtension) { mRebuildChannelExtension = extension }

    @TaskAction
    fun rebuildChannel() {
        val extension = mRebuildChannelExtension
        // Nothing runs when needRebuildApk() is false; otherwise, for v1.apk and channel google,
        // the copy is v1-google.apk.
        if (extension.needRebuildApk()) {
            val baseName = extension.sourceApk.name.removeSuffix(".apk")
            writeChannelApks(extension.sourceApk, extension, extension.baseOutputDir) { "$baseName-$it" }
        }
    }

}
