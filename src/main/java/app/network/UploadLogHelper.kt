/*
 * Lets Java or other blocking code run the suspending multipart upload and get its text reply.
 */
package app.network

import kotlinx.coroutines.runBlocking

import okhttp3.RequestBody

import retrofit2.http.PartMap

import java.util.HashMap

object UploadLogHelper {

    @JvmStatic
    fun uploadLog(
        url: String,
        @PartMap partMap: HashMap<String, RequestBody>
    ): String {
        // Blocks the calling thread until the upload ends, and any exception from the call is
        // rethrown here.
        return runBlocking {
            ApiClient.logService.uploadMultipart(url, partMap)
        }
    }
}
