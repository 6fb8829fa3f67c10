/*
 * Settings for putting channels into an existing APK, writing to build/rebuildChannel by default.
 * needRebuildApk returns false when sourceApk is not an existing file. Otherwise it empties or
 * creates the output folder and returns true. sourceApk must be assigned before the call, or
 * reading the lateinit property throws.
 */
package com.android.channel.plugin.extension

import org.gradle.api.Project
import java.io.File

open class RebuildChannelConfigurationExtension(project: Project) :
    ChannelConfigurationExtension(project) {

    lateinit var sourceApk: File
    var baseOutputDir: File = File(project.buildDir, "rebuildChannel")

    fun needRebuildApk(): Boolean {
        if (sourceApk.exists() && sourceApk.isFile) {

            if (baseOutputDir.exists()) {
                if (baseOutputDir.isDirectory)
                    baseOutputDir.listFiles()?.forEach { it.delete() }
                else {
                    baseOutputDir.delete()
                }
            } else {
                baseOutputDir.mkdirs()
            }
            return true
        }

        println("sourceApk : $sourceApk , it is not a valid file , so can not rebuild channel apk")
        return false
    }


}
