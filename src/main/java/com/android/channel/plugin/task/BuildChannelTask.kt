/*
 * Builds one APK per channel for a variant. The setters supply the extension, variant and output
 * folder; the action then checks the extension, fills the name format from the project and
 * variant, and passes the variant's first output APK to ChannelTask's loop.
 */
package com.android.channel.plugin.task

import com.android.build.gradle.api.ApplicationVariant
import com.android.channel.plugin.extension.BuildChannelConfigurationExtension
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** buildChannel<Variant>: one APK per channel from the APK that the variant assembles. */
open class BuildChannelTask : ChannelTask() {

    /**
     * Set only through the setters; reading one before its setter has run throws.
     */
    private lateinit var mChannelExtension: BuildChannelConfigurationExtension
    private lateinit var mVariant: ApplicationVariant
    private lateinit var mOutputDir: File

    fun setMChannelExtension(extension: BuildChannelConfigurationExtension) { mChannelExtension = extension }

    fun setMVariant(variant: ApplicationVariant) { mVariant = variant }

    fun setMOutputDir(outputDir: File) { mOutputDir = outputDir }

    @TaskAction
    fun buildChannel() {
        mChannelExtension.checkParameter()
        // buildTime is formatted once, so all channels of one run share it; e.g.
        // "${appName}-${flavorName}" in project app becomes "app-${flavorName}" here.
        val name = mChannelExtension.apkNameFormat.replace("\${appName}", project.name)
            .replace("\${versionName}", mVariant.versionName)
            .replace("\${versionCode}", mVariant.versionCode.toString())
            .replace("\${buildType}", mVariant.buildType.name)
            .replace("\${buildTime}", SimpleDateFormat(mChannelExtension.buildTimeDateFormat).format(Date()))
        // The channel stands in ${flavorName}, so that channels do not overwrite each other.
        writeChannelApks(mVariant.outputs.first().outputFile, mChannelExtension, mOutputDir) { name.replace("\${flavorName}", it) }
    }

}
