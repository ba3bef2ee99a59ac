package app.network

import util.ValueUtils

import okhttp3.RequestBody

import retrofit2.http.PartMap

import java.util.HashMap

object UploadLogHelper {

    @JvmStatic
    fun uploadLog(
        url: String,
        @PartMap partMap: HashMap<String, RequestBody>
    ): String {
        // Waits for the suspend upload to finish and returns its String reply.
        return ValueUtils.runBlocking {
            ApiClient.getLogService().uploadMultipart(url, partMap)
        }
    }
}
