/*
 * Holds fixed package-name lists that are looked up across the app.
 */
package settings

object PackageLists {
    @JvmField
    val freeFireApps = arrayListOf(
        "com.dts.freefireth",
        "com.dts.freefiremax"
    )
    @JvmField
    val qrScanApps = arrayListOf(
        "jp.naver.line.android",
        "com.ktb.customer.qr"
    )
    /**
     * An Array instead of an ArrayList, so its size is fixed. It also repeats several entries
     * found in googleBackupServices.
     */
    @JvmField
    val systemServicePackages = arrayOf(
        "com.xiaomi.gamecenter.sdk.service",
        "com.meizu.gamecenter.service",
        "com.huawei.hwid",
        "com.google.android.gsf",
        "com.google.android.gms",
        "com.google.android.gsf.login",
        "com.google.android.backuptransport",
        "com.google.android.backup",
        "com.google.android.gms.policy_sidecar_o",
        "com.google.android.instantapps.supervisor"
    )
    @JvmField
    val cloneApps = arrayListOf(
        "com.lbe.parallel.intl",
        "com.ludashi.dualspace",
        "do.multiple.cloner"
    )
    @JvmField
    val socialApps = arrayListOf(
        "com.instagram.android",
        "com.facebook.katana",
        "com.facebook.orca"
    )
    @JvmField
    val googleServices = arrayListOf(
        "com.google.android.gsf",
        "com.google.android.gsf.login",
        "com.android.vending",
        "com.google.android.gms"
    )
    val gameBlacklist = arrayListOf(
        "com.dts.freefireth",
        "com.dts.freefiremax",
        "com.garena.game.codm",
        "com.tencent.ig",
        "com.bigbluebubble.singingmonsters.full",
        "com.igg.android.lordsmobile",
        "com.theonegames.gunshipbattle",
        "com.activision.callofduty.shooter",
        "com.studiowildcard.wardrumstudios.ark",
        "com.pubg.imobile",
        "com.zuuks.bus.simulator.ultimate",
        "com.tencent.iglite",
        "com.axlebolt.standoff2",
        "com.pubg.krmobile",
        "zombie.survival.craft.z",
        "com.t2ksports.nba2k20and",
        "com.firsttouchgames.dls3",
        "com.herogame.gplay.lastdayrulessurvival",
        "com.melesta.coffeeshop"
    )
    val konamiPackages = arrayListOf("jp.konami.pesam")
    /** The Google service packages a clone is given stand-ins for (MicroG). */
    val fakePackageNames get() = googleServices
    @JvmField
    val googleBackupServices = arrayListOf(
        "com.google.android.gsf",
        "com.google.android.gms",
        "com.google.android.gsf.login",
        "com.google.android.backuptransport",
        "com.google.android.backup",
        "com.google.android.gms.policy_sidecar_o",
        "com.google.android.instantapps.supervisor"
    )
    /**
     * Private to this object.
     */
    private val messagingApps = arrayListOf(
        "com.whatsapp",
        "org.telegram.messenger",
        "com.instagram.android"
    )
}
