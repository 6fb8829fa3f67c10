/*
 * Gradle plugin that registers the buildChannel and rebuildChannel configuration blocks and the
 * tasks that read them. For Android application projects it waits until the build script is
 * evaluated, then adds one buildChannel<Variant> task per variant. Each task gets the shared
 * extension, the variant and an output folder named after the variant's dirName under
 * baseOutputDir, and depends on that variant's assemble task. One rebuildChannel task is added in
 * every project.
 */
package com.android.channel.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.android.channel.plugin.extension.BuildChannelConfigurationExtension
import com.android.channel.plugin.extension.RebuildChannelConfigurationExtension
import com.android.channel.plugin.task.BuildChannelTask
import com.android.channel.plugin.task.RebuildChannelTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File

class ApkChannelPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val channelConfigurationExtension = project.extensions.create(
            "buildChannel", BuildChannelConfigurationExtension::class.java, project
        )

        val rebuildChannelConfigurationExtension = project.extensions.create(
            "rebuildChannel", RebuildChannelConfigurationExtension::class.java, project
        )

        // This check runs at apply time, so the Android application plugin must already be applied
        // or no per-variant tasks are created.
        if (project.plugins.hasPlugin(AppPlugin::class.java)) {
            val android = project.extensions.getByType(AppExtension::class.java)
            project.afterEvaluate {
                android.applicationVariants.all { variant: ApplicationVariant ->
                    val dirName = variant.dirName
                    val assembleTask = variant.assembleProvider.get()
                    val variantName = variant.name.capitalize()
                    project.tasks.create("buildChannel$variantName", BuildChannelTask::class.java) {
                        it.setMChannelExtension(channelConfigurationExtension)
                        it.setMVariant(variant)
                        // Because this runs after evaluation, baseOutputDir holds the value set in
                        // the build script, not only the default.
                        it.setMOutputDir(File(channelConfigurationExtension.baseOutputDir, dirName))
                        it.dependsOn(assembleTask)
                    }
                }
            }

        }

        project.tasks.create("rebuildChannel", RebuildChannelTask::class.java) {
            it.setMRebuildChannelExtension(rebuildChannelConfigurationExtension)
        }

    }

}
