/*
 * Generates an Android Keystore RSA signing key with attestation, reads its certificate chain, and
 * sends the chain with support flags to the stats service. reportTeInfo starts the work through
 * TaskRunner.runIfIdle. reportTe runs it in a coroutine, trying first with an attestation
 * challenge and then without one. It calls taskRunner.release when the response is not a success
 * or anything throws, but not after a successful upload.
 */
package com.galtenor.kxqp.util

import analytics.Analytics
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.galtenor.kxqp.datastore.DataStore
import common.BooleanUtil
import common.CoroutineLauncher
import device.DeviceUtils
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.Certificate
import app.network.ApiClient
import org.json.JSONObject

object KeyAttestation {

    private val taskRunner = TaskRunner()

    private fun buildCertificateChain(
        context: Context,
        challenged: Boolean
    ): String? {
        // Attestation challenges need API 24, so older devices always report no chain.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // load(null) initializes the Android keystore before keys are generated or read.
            keyStore.load(null)
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            // Every call generates a new key under the same alias, replacing the previous one, so
            // the chain read below belongs to this key.
            keyPairGenerator.initialize(KeyGenParameterSpec.Builder("ZM_X_SESSION_KEY", KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setAttestationChallenge(if (challenged) {
                    "AC_V2/${context.packageName}/${System.currentTimeMillis()}/${DeviceUtils.getDeviceId()}/${DeviceUtils.getAndroidId()}/${DeviceUtils.getDeviceModel()}".toByteArray()
                } else null)
                .build())
            keyPairGenerator.generateKeyPair()
            // The chain is joined as [c1, c2, ...] using joinToString's default comma-space
            // separator. A null or empty chain gives null.
            val certificates = keyStore.getCertificateChain("ZM_X_SESSION_KEY") ?: return null
            return if (certificates.isNotEmpty()) {
                certificates.joinToString(prefix = "[", postfix = "]") {
                    encodeCertificate(it)
                }
            } else null
        } catch (e: Exception) {
            // 不支持时返回 null
        }
        return null
    }

    private fun encodeCertificate(certificate: Certificate): String {
        // URL-safe Base64 without line wraps keeps each certificate on one line, with no + or /
        // characters.
        return Base64.encodeToString(certificate.encoded, Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private fun reportTe(context: Context) {
        CoroutineLauncher.launch {
            try {
                var supportTe = true
                var supportExtras = true
                var certificates =
                    buildCertificateChain(context, true)
                // If the challenged attempt yields no chain, supportExtras is cleared and the key
                // is retried without a challenge. If that also fails, supportTe is false and the
                // literal "unknown" is sent.
                if (certificates == null) {
                    supportExtras = false
                    certificates =
                        buildCertificateChain(context, false)
                    if (certificates == null) {
                        supportTe = false
                        certificates = "unknown"
                    }
                }
                LogUtil.log("Ganker") {
                    "reportTe: supportTe = $supportTe supportExtras = $supportExtras certificates = $certificates"
                }
                val json = JSONObject()
                json.put("te_support", supportTe)
                json.put("te_support_extras", supportExtras)
                json.put("te_certificates", certificates)

                // info is 0, 1 or 2 and is stored shifted left by one, so both flags supported
                // gives 4. The event is tracked only when this value differs from the stored one,
                // and the new value is then saved.
                val info = BooleanUtil.toInt(supportTe) + BooleanUtil.toInt(supportExtras)
                if (info.shl(1) != DataStore.teStatus().get()) {
                    Analytics.track("da_te_status") {
                        mapOf(
                            "te_support" to BooleanUtil.toInt(supportTe),
                            "te_support_extras" to BooleanUtil.toInt(supportExtras)
                        )
                    }
                    DataStore.teStatus().set(info shl 1)
                }

                val statsService = ApiClient.statsService
                // The JSON is uploaded on every run, whether or not the stored status changed.
                val responseData = statsService.reportDeviceTee(json)
                if (!responseData.isSuccess()) {
                    taskRunner.release()
                }
            } catch (e: Throwable) {
                taskRunner.release()
            }
        }
    }


    /**
     * runIfIdle decides whether reportTe is started for this call.
     */
    fun reportTeInfo(context: Context) {
        taskRunner.runIfIdle {
            reportTe(context)
        }
    }

}
