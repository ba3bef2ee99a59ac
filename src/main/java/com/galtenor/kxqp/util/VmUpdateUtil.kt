/*
 * Asks the server for VM package details and downloads the package when its version is newer.
 * checkVmUpdate queries in a coroutine and passes a qualifying reply to updateVmIfNeeded. That
 * method reuses a valid local file or starts a background download. A valid file ends in
 * saveVersion, while a failed or invalid download is deleted.
 */
package com.galtenor.kxqp.util

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.model.VmInfo
import common.CoroutineLauncher
import download.BaseSku
import java.io.File
import org.json.JSONObject
import app.network.ApiClient
import vmversion.AppVersionUtils

object VmUpdateUtil {

    private fun updateVmIfNeeded(context: Context, vmInfo: VmInfo) {
        val file = VmFileUtil.getVmFile(context)
        if (file.exists()) {
            // A valid existing file skips the download; an invalid one falls through to a fresh
            // download into the same path.
            val success = VmFileUtil.isValid(file)
            if (success) {
                saveVersion(context, vmInfo.getVersionCode())
                return
            }
        }
        ThreadUtil.execute {
            downloadVm(context, vmInfo, file)
        }
    }

    private fun downloadVm(context: Context, vmInfo: VmInfo, file: File) {
        BaseSku.download(
            context,
            vmInfo.getDownloadUrl(),
            file,
            onStart = {

            },
            onProgress = {
                ("downloadFile: onProgress: it = $it")
            },
            onComplete = {

            },
            onSuccess = {
                val success = file.exists() && VmFileUtil.isValid(file)
                if (success) {
                    saveVersion(context, vmInfo.getVersionCode())
                } else {
                    // Removes a downloaded file that failed validation, so a later check does not
                    // find it and accept it.
                    file.delete()
                }
            },
            onError = {
                ("downloadFile: onError: it = $it")
                file.delete()
            }
        )
    }

    private fun saveVersion(context: Context, version: Int) {
        // Writes only when the saved version is 0. For example, with 0 saved and version 7
        // offered, 7 is stored; with 5 already saved, it stays 5.
        if (AppVersionUtils.getSavedVmVersion(context) == 0) {
            AppVersionUtils.saveVmVersion(context, version)
        }
    }

    fun checkVmUpdate(context: Context) {
        CoroutineLauncher.launch {
            runCatching {
                val responseData = ApiClient.primaryService.queryVirtualMachine(JSONObject())
                ("getVmInfo: onSuccess: responseData = $responseData")
                // All three conditions must hold. For example, server version 8 against a current
                // 7 with a non-empty URL proceeds, while 7 against 7 does nothing.
                if (responseData.isSuccess() && responseData.data.getVersionCode() > AppVersionUtils.getCurrentVmVersion(context)
                    && !TextUtils.isEmpty(responseData.data.getDownloadUrl())) {
                    updateVmIfNeeded(context, responseData.data)
                }
            }.onFailure {
                ("getVmInfo: onError: throwable = $it")
            }
        }
    }
}
