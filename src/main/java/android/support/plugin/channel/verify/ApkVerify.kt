/*
 * Checks an APK's signature with the apksig ApkVerifier and reports whether a chosen scheme (v1
 * JAR signing, v2 or v3) was among those that verified it. Each public check runs the same full
 * verification through verifySignature, prints the per-scheme flags and returns one of them. Any
 * exception, including a failed overall verification, becomes false. The private constructor
 * leaves the companion functions as the only entry points.
 */
package android.support.plugin.channel.verify

import com.android.apksig.ApkVerifier
import java.io.File

class ApkVerify private constructor() {

    companion object {

        /**
         * Returns true only when the whole APK verifies and v1 was among the schemes used, so an
         * APK signed only with v2 gives false.
         */
        fun verifyV1Signature(apk: File): Boolean {
            return try {
                verifySignature(apk).also {
                    println("Verified using v1 scheme (JAR signing): ${it.isVerifiedUsingV1Scheme}")
                    println("Verified using v2 scheme (APK Signature Scheme v2): ${it.isVerifiedUsingV2Scheme}")

                }.isVerifiedUsingV1Scheme
            } catch (ex: Exception) {
                false
            }
        }


        /**
         * A verified APK still gives false here if the v2 block was not among the schemes that
         * verified it.
         */
        fun verifyV2Signature(apk: File): Boolean {
            return try {
                verifySignature(apk).also {
                    println("Verified using v1 scheme (JAR signing): ${it.isVerifiedUsingV1Scheme}")
                    println("Verified using v2 scheme (APK Signature Scheme v2): ${it.isVerifiedUsingV2Scheme}")

                }.isVerifiedUsingV2Scheme
            } catch (ex: Exception) {
                false
            }
        }


        fun verifyV3Signature(apk: File): Boolean {
            return try {
                verifySignature(apk).also {
                    println("Verified using v1 scheme (JAR signing): ${it.isVerifiedUsingV1Scheme}")
                    println("Verified using v2 scheme (APK Signature Scheme v2): ${it.isVerifiedUsingV2Scheme}")
                    println("Verified using v2 scheme (APK Signature Scheme v3): ${it.isVerifiedUsingV3Scheme}")

                }.isVerifiedUsingV3Scheme
            } catch (ex: Exception) {
                false
            }
        }


        // Throws when the APK fails verification, so callers fall back to false.
        private fun verifySignature(apk: File): ApkVerifier.Result {
            val result = ApkVerifier.Builder(apk).build().verify()
                ?: throw Exception("ApkVerifier.Result.verify() is null")
            return if (!result.isVerified) {
                throw Exception("not verified : ${apk.absolutePath}")
            } else {
                result
            }
        }

    }

}
