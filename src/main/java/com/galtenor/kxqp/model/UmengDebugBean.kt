package com.galtenor.kxqp.model

/** Debug snapshot of this process: its virtual uid (-1: none found) and the packages it runs. */
data class UmengDebugBean(
    var pid: Int = 0,
    var compVer: Int = 0,
    var processName: String? = null,
    var vUid: Int = -1,
    var pkgInfoList: MutableList<PkgInfo> = mutableListOf(),
) {
    data class PkgInfo(
        var packageName: String? = null,
        var versionName: String? = null,
        var versionCode: Int = 0,
        var appFlags: String? = null,
    )
}
