package android.support.plugin.channel.writer

import com.android.apksig.apk.ApkUtils
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN

/**
 * Only the companion functions are meant to be used; the private constructor blocks instances.
 */
class ChannelWriter private constructor() {

    companion object {

        /** ID of the APK Signing Block pair that holds the channel (UTF-8). */
        const val CHANNEL_BLOCK_ID = 0x43484e4c

        /** Writes [channel] where the signature leaves it out: the signing block (v2/v3) or the ZIP comment (v1). */
        fun writeChannel(apk: File, channel: String, inSigningBlock: Boolean) {
            // Kotlin's toByteArray encodes as UTF-8, so the sizes below are byte counts and not
            // character counts.
            val value = channel.toByteArray()
            RandomAccessFile(apk, "rw").use { file ->
                val data = DataSources.asDataSource(file)
                val zip = ApkUtils.findZipSections(data)
                // The v1 signature does not cover the ZIP comment, so the comment can change
                // without breaking it.
                if (!inSigningBlock) {
                    // The EOCD ends in the comment's length, at offset 20, and the comment.
                    file.seek(zip.zipEndOfCentralDirectoryOffset + 20)
                    file.write(ByteBuffer.allocate(2).order(LITTLE_ENDIAN).putShort(value.size.toShort()).array())
                    file.write(value)
                    // This cuts off whatever followed the old comment, so a longer old comment
                    // leaves no bytes behind.
                    file.setLength(file.filePointer)
                    return
                }
                val block = ApkUtils.findApkSigningBlock(data, zip)
                // The contents hold the whole block: an 8-byte size, the pairs, the size again and
                // a 16-byte magic.
                val old = block.contents.getByteBuffer(0, block.contents.size().toInt())
                // The new block is longer and will overwrite the start of the old central
                // directory, so the directory is read first.
                val centralDirectory = data.getByteBuffer(zip.zipCentralDirectoryOffset, zip.zipCentralDirectorySizeBytes.toInt())
                // The pair takes an 8-byte length, a 4-byte ID and the value, so "google" adds 18
                // bytes.
                val added = 12 + value.size
                // The size field leaves out its own 8 bytes. A 100-byte block plus "google" gives
                // 100 + 18 - 8 = 110.
                val size = old.capacity() + added - 8L
                // Size, the old pairs, the new pair (length, ID, value), size again, magic.
                val newBlock = ByteBuffer.allocate(size.toInt() + 8).order(LITTLE_ENDIAN).putLong(size)
                    .put(old.slice(8, old.capacity() - 32)).putLong(4L + value.size).putInt(CHANNEL_BLOCK_ID).put(value)
                    .putLong(size).put(old.slice(old.capacity() - 16, 16)).flip()
                // The central directory moves by the bytes added.
                val eocd = zip.zipEndOfCentralDirectory
                // Without this update the EOCD would still point 18 bytes short of the central
                // directory it describes.
                ApkUtils.setZipEocdCentralDirectoryOffset(eocd, zip.zipCentralDirectoryOffset + added)
                // The gathering write puts block, central directory and EOCD back to back from the
                // block's old start.
                file.channel.position(block.startOffset).write(arrayOf(newBlock, centralDirectory, eocd))
            }
        }

    }

}
