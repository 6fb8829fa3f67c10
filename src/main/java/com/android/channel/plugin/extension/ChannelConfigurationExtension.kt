/*
 * Base settings shared by both channel blocks: an optional channel file read as one channel per
 * line, and a fastMode flag. A null or non-file path gives an empty list.
 */
package com.android.channel.plugin.extension

import org.gradle.api.Project
import java.io.File

open class ChannelConfigurationExtension(project: Project) {

    var channelFile: File? = null
    private val name: String = project.name
    var fastMode: Boolean = false

    fun getChannelList(): List<String> {

        return if (channelFile != null && channelFile!!.isFile && channelFile!!.exists()) {
            val channels = channelFile!!.readLines()
            println("$name channel list is $channels")
            channels
        } else {
            println("$name channel invalid")
            arrayListOf()
        }

    }


}
