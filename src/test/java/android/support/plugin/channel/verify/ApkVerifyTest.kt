/*
 * Checks ApkVerify on fixture APKs whose signature schemes are known.
 */
package android.support.plugin.channel.verify

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class ApkVerifyTest {

    @Test
    fun reportsTheSchemesEachApkVerifiesWith() {
        // Each string lists v1, v2 and v3 in that order: "110" means v1 and v2 verify but v3 does
        // not.
        for ((name, schemes) in listOf("v1" to "100", "v2" to "110", "v3" to "111", "unsigned" to "000")) {
            val apk = File("src/test/resources/$name.apk")
            val verified = listOf(ApkVerify.verifyV1Signature(apk), ApkVerify.verifyV2Signature(apk), ApkVerify.verifyV3Signature(apk))
            assertEquals(name, schemes, verified.joinToString("") { if (it) "1" else "0" })
        }
    }

}
