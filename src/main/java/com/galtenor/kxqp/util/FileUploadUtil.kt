/*
 * Uploads a local ANR or debug file as one multipart part to a fixed endpoint. Each public call
 * first checks that the file exists, then starts a FileUploadThread. That thread launches a
 * coroutine which signs the URL with DataStore parameters and posts through ApiClient.logService.
 * A response of exactly "OK" deletes the file and calls successCallback. Any other response, or a
 * thrown exception, calls failedCallback.
 */
package com.galtenor.kxqp.util

import com.galtenor.kxqp.datastore.DataStore
import common.CoroutineLauncher
import app.network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.HashMap

object FileUploadUtil {

    @JvmStatic
    fun uploadAnrLog(path: String) {
        uploadAnrFile(path)
    }

    @JvmStatic
    fun uploadAnrFile(path: String, successCallback: () -> Unit = {}, failedCallback: () -> Unit = {}) {
        val uploadFile = File(path)
        // A missing file returns before any callback runs, so callers waiting on either callback
        // get no call.
        if (uploadFile.exists().not()) return
        FileUploadThread("https://log.uploads.example/anr.php", uploadFile, successCallback, failedCallback).start()
    }

    fun uploadDebugFile(path: String, successCallback: () -> Unit, failedCallback: () -> Unit) {
        val uploadFile = File(path)
        if (uploadFile.exists().not()) return
        FileUploadThread("https://log.uploads.example/debug.php", uploadFile, successCallback, failedCallback).start()
    }

    private class FileUploadThread(
        private val url: String,
        private val uploadFile: File,
        private val successCallback: () -> Unit,
        private val failedCallback: () -> Unit
    ) :
        Thread() {

        companion object {}

        override fun run() {
            upload()
        }

        private fun upload() {
            val feedbackImageMap = HashMap<String, RequestBody>()
            // The key embeds quote characters so that, placed inside a name="..." header value, it
            // yields field uploadedfile with the file's own name as filename.
            feedbackImageMap["uploadedfile\";filename=\"${uploadFile.name}\""] =
                uploadFile.asRequestBody("multipart/form-data".toMediaType())

            fun onError(throwable: Throwable) {
                "uploadDebugLog: onError: throwable = $throwable"
                failedCallback()
            }

            fun onSuccess(responseData: String?) {
                // Only the exact string "OK" counts as success; null or any other body keeps the
                // file and reports failure.
                if (responseData == "OK") {
                    uploadFile.delete()
                    successCallback()
                } else {
                    failedCallback()
                }
            }

            // run() ends once the coroutine is launched, so the request and both callbacks run
            // wherever CoroutineLauncher dispatches them.
            CoroutineLauncher.launch {
                runCatching {
                    val requestUrl = RequestParamsBuilder.signUrl(url, DataStore.urlParams())
                    val feedbackResponse = ApiClient.logService.uploadMultipart(requestUrl, feedbackImageMap)
                    "uploadDebugLog: onSuccess: responseData = $feedbackResponse"

                    onSuccess(feedbackResponse)
                }.onFailure { onError(it) }
            }
        }

    }
}
