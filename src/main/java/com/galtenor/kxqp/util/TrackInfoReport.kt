package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.model.TrackInfo
import com.google.gson.JsonSyntaxException
import common.CoroutineLauncher
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.network.ApiClient
import java.util.concurrent.TimeUnit

/**
 * 跟踪信息上报
 */
object TrackInfoReport {
    private var reportJob: Job? = null
    private val reportMutex = Mutex()

    private val listener: (String) -> Unit = {
        scheduleReport()
    }

    /**
     * The mutex keeps two reports from comparing against the same stored info and sending it
     * twice.
     */
    private suspend fun doReport() {
        reportMutex.withLock {
            val googleAdId = DataStore.googleAdId().get()
            val fid = DataStore.firebaseId().get()
            val advertisingId = DataStore.advertisingId().get()

            // TextUtils.isEmpty treats null as empty, so nothing is sent until at least one id is
            // known.
            val hasId = listOf(googleAdId, fid, advertisingId).any { !TextUtils.isEmpty(it) }
            if (!hasId) {
                return
            }

            val deviceAttribution = DataStore.deviceAttribution().get()
            val currInfo = TrackInfo(
                googleAdId,
                fid,
                advertisingId,
                deviceAttribution?.mediaSource(),
                deviceAttribution?.campaign(),
                deviceAttribution?.adSet(),
                DataStore.channel().get(),
                DataStore.referrer().get(),
            )
            val oldInfoJson = DataStore.lastTrackInfo().get()
            // A stored value that fails to parse becomes null, which never equals currInfo, so a
            // report is sent.
            val oldInfo = try {
                JsonUtil.getGson().fromJson(oldInfoJson, TrackInfo::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
            "report: currTrackInfo = $currInfo oldTrackInfo = $oldInfo"
            if (currInfo != oldInfo) {
                try {
                    val service = ApiClient.primaryService

                    val responseData = service.reportTrackId(currInfo)
                    "report: onSuccess: responseData = $responseData"
                    if (responseData.isSuccess()) {
                        // This is stored only on success, so a failed or rejected report is sent
                        // again on the next scheduled run.
                        DataStore.lastTrackInfo().set(JsonUtil.toJsonString(currInfo))
                    }
                } catch (e: Exception) {
                    "report: onError: e = $e"
                }
            }
        }
    }

    /**
     * Cancelling the pending job debounces changes. Several changes within 5 s produce one report,
     * 5 s after the last change.
     */
    private fun scheduleReport() {
        reportJob?.cancel()
        reportJob = CoroutineLauncher.launchDelayed(TimeUnit.SECONDS.toMillis(5)) {
            reportNow()
        }
    }

    private fun reportNow() {
        CoroutineLauncher.launch {
            doReport()
        }
    }

    /**
     * One report is scheduled at startup, and after that each listener reschedules it whenever a
     * watched value changes.
     */
    fun init(context: Context) {
        CoroutineLauncher.launch {
            scheduleReport()
            DataStore.googleAdId().addListener(listener)
            DataStore.firebaseId().addListener(listener)
            DataStore.advertisingId().addListener(listener)
            DataStore.attributionData().addListener(listener)
            DataStore.channel().addListener(listener)
            DataStore.referrer().addListener(listener)

            FirebaseIdUtil.fetchAppInstanceId(context) {
                DataStore.firebaseId().set(it)
            }
        }
    }
}
