/*
 * Settings for building channel APKs: the output root (build/channel by default), a file-name
 * template with ${...} placeholders and the date pattern for the build time. checkParameter throws
 * when the template or pattern is empty and otherwise prepares the output root.
 */
package com.android.channel.plugin.extension

import org.gradle.api.GradleException
import org.gradle.api.Project
import java.io.File

open class BuildChannelConfigurationExtension(project: Project) :
    ChannelConfigurationExtension(project) {

    var baseOutputDir: File = File(project.buildDir, "channel")
    var apkNameFormat: String = "\${appName}-\${versionName}-\${versionCode}-\${flavorName}-\${buildType}-\${buildTime}"
    var buildTimeDateFormat: String = "yyyyMMdd-HH-mm-ss"


    fun checkParameter() {
        if (apkNameFormat.isEmpty() || buildTimeDateFormat.isEmpty()) {
            throw GradleException("params invalid, baseOutputDir = $baseOutputDir,"
                .plus(" apkNameFormat = $apkNameFormat, buildTimeDateFormat = $buildTimeDateFormat"))
        }

        if (baseOutputDir.exists()) {
            if (baseOutputDir.isDirectory)
                // Deletes the folder's direct entries so a new run starts without earlier APKs,
                // keeping the folder itself.
                baseOutputDir.listFiles()?.forEach { it.delete() }
            else {
                baseOutputDir.delete()
            }
        } else {
            baseOutputDir.mkdirs()
        }
    }

}
