package com.galtenor.kxqp.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import app.analytics.AppLauncher
import app.manage.ClonedAppManager
import com.galtenor.kxqp.info.DualaidApkInfoUser
import com.galtenor.kxqp.model.UmengDebugBean
import common.getCompatVersionCode
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Only the Umeng helpers below getDebugJsonFromProcess do any work here; the public entry points
 * have empty bodies.
 */
object UmengAgentUtil {

    private const val TAG = "UmengAgentUtil"

    /**
     * umeng的init是否进行过
     */
    private var on = false

    @JvmStatic
    fun preInit(context: Context) {
    }

    @JvmStatic
    fun init(context: Context) {
    }

    private fun getClass(context: Context): Class<*>? {
        return null
    }

    /**
     * getDeclaredMethod finds only methods declared on clazz itself, not inherited ones. A missing
     * method is logged and turned into null.
     */
    private fun getMethod(clazz: Class<*>, name: String, options: Array<Class<*>?>): Method? {
        return try {
            clazz.getDeclaredMethod(name, *options)
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            null
        }
    }

    private fun invoke(
        context: Context,
        name: String,
        paramsTypes: Array<Class<*>?>,
        params: Array<Any?>
    ) {
        val c = getClass(context)
        if (c != null) {
            val method = getMethod(c, name, paramsTypes)
            if (method != null) {
                try {
                    // The Class object is passed as the receiver, which reflection ignores for
                    // static methods. Access and invocation failures are only logged.
                    method.invoke(c, *params)
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                }
            }
        }
    }

    @JvmStatic
    fun onKillProcess(context: Context) {
    }

    private fun getDebugJsonFromProcess(context: Context): String {
        LogUtil.d(TAG, "getDebugJsonFromProcess: ")
        // Any exception in the lookup is caught below, and the method then returns an empty string
        // instead of throwing.
        try { // 查找当前进程的vuid,然后获取对应的包信息
            val maxUid = AppLauncher.getMaxUid(context)
            val nowJ = UmengDebugBean()
            nowJ.pid = Process.myPid()
            // 当前 comp 版本号
            nowJ.compVer = DualaidApkInfoUser.getCurrentUseCompVersion(context)
            var pkgNames: Array<String>? = null
            if (maxUid >= 0) {
                var i = 0
                // Scans virtual uids from 0 up to maxUid inclusive, looking for the process whose
                // pid is this one. The labelled break leaves both loops at the first match. A
                // negative maxUid skips the scan, so vUid keeps whatever value the bean started
                // with.
                search@ while (true) {
                    val list = ClonedAppManager.getInstance().getRunningAppProcesses( i)
                    if (list != null) for (processInfo in list) {
                        if (processInfo.pid == nowJ.pid) {
                            nowJ.processName = processInfo.processName
                            nowJ.vUid = i
                            pkgNames = processInfo.pkgList
                            break@search
                        }
                    }
                    // Tested after the uid is scanned, so maxUid itself is included. For example,
                    // maxUid 2 scans 0, 1 and 2.
                    if (i == maxUid) {
                        break
                    }
                    i++
                }
            }
            // Package details are collected only when a matching process was found and it reported
            // at least one package.
            if (pkgNames != null && pkgNames.isNotEmpty() && nowJ.vUid != -1) {
                for (pkgName in pkgNames) {
                    val packageInfo = ClonedAppManager
                        .getInstance()
                        .getPackageInfo(nowJ.vUid, pkgName, PackageManager.GET_META_DATA)
                    if (packageInfo != null) {
                        val pkgInfo = UmengDebugBean.PkgInfo()
                        pkgInfo.packageName = pkgName
                        pkgInfo.versionName = packageInfo.versionName
                        pkgInfo.versionCode = packageInfo.getCompatVersionCode().toInt()
                        if (packageInfo.applicationInfo != null) {
                            // Flags are written in hex, so flags 3 becomes "0x3".
                            pkgInfo.appFlags =
                                "0x" + Integer.toHexString(packageInfo.applicationInfo.flags)
                        }
                        nowJ.pkgInfoList.add(pkgInfo)
                    }
                }
            }
            LogUtil.d(TAG, "getDebugJsonFromProcess: bean = $nowJ")
            return JsonUtil.toJsonString(nowJ)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
