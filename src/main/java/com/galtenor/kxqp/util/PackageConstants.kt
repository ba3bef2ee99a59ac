package com.galtenor.kxqp.util

/** Package names the app knows by heart. */
object PackageConstants {
    /** The built-in hot list, used while the server has sent none. */
    @JvmField
    val PACKAGE_HOT = arrayOf(
        "com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.facebook.orca",
        "org.telegram.messenger", "com.snapchat.android", "com.twitter.android", "com.whatsapp.w4b",
        "jp.naver.line.android", "com.viber.voip"
    )
}
