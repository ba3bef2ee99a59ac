package com.galtenor.kxqp.datastore

import android.app.Application
import android.content.Context
import android.provider.Settings
import app.prefs.DataStorePreferenceCache
import app.prefs.LazyDefaultPreference
import app.prefs.MemoryPreference
import app.prefs.ObservableSharedPreference
import app.prefs.Preference
import app.prefs.SharedPreference
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.galtenor.kxqp.common.spconfig.SpConfig
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

/**
 * The app's state. Persisted values live in the "datastore" preferences (the IP values in
 * "ip_config", beside IpApiUtil's own stamp); the microG request time, the cached price-group
 * versions and the refresh trigger live in the androidx DataStore file "datastore". The rest
 * (adRequesting, editMode, homeFlag, the lifecycle flags...) lasts for the process.
 */
object DataStore {
    private lateinit var app: Application
    private lateinit var state: State

    /** Called first thing by the Application; builds the state from the app's storage. */
    fun init(app: Application) {
        this.app = app
        state = State(app)
    }

    fun ensureInitialized() = check(::state.isInitialized) { "DataStore.init(app) was not called" }

    fun application() = app
    fun appContext(): Context = app
    fun getContext(): Context = app

    // Privacy, launches, user
    val privacyAgreed get() = state.privacyAgreed
    fun privacyAgreed() = state.privacyAgreed
    val launchCount get() = state.launchCount
    val statisticsId get() = state.statisticsId
    /** The install's id is the statistics UUID made on the first launch. */
    fun installId() = state.statisticsId
    val userToken: String get() = SpConfig.getUserToken(app)
    val newUserFlag get() = state.newUserFlag
    fun newUserFlag() = state.newUserFlag
    fun isPureNewUser() = state.newUserFlag.value
    val newUserPending get() = state.newUserPending
    fun newUserInfoJson() = state.newUserInfoJson
    fun newUserMark() = state.newUserMark
    fun isFeatureEnabled() = state.privacyAgreed.value
    fun biDeviceId() = state.biDeviceId
    fun refreshTrigger(): Flow<Boolean> = state.refreshTrigger.asFlow()

    // A/B groups
    val abGroups get() = state.abGroups
    val abFetchTime get() = state.abFetchTime
    val abCachedString get() = state.abCachedString
    val dailyRefreshEnabled get() = state.dailyRefreshEnabled
    val dailyReopenMarked get() = state.dailyReopenMarked

    // Ids and attribution reported by TrackInfoReport
    fun googleAdId() = state.googleAdId
    fun firebaseId() = state.firebaseId
    fun advertisingId() = state.advertisingId
    fun channel() = state.channel
    fun referrer() = state.referrer
    fun attributionData() = state.attributionData
    fun deviceAttribution() = state.deviceAttribution
    fun lastTrackInfo() = state.lastTrackInfo

    // Country and network
    fun ipCountryPref() = state.ipCountry
    fun ipPref() = state.ip
    /** The country found from the IP, else the device locale's. */
    fun getCountry(): String = state.ipCountry.value.ifEmpty { Locale.getDefault().country }
    fun getCountryCode() = getCountry()
    fun ipCdnResponse() = state.ipCdnResponse
    fun getIpCdnConfig() = state.ipCdnConfig
    fun getDeviceUserParams(): Map<String, String> = mapOf(
        "biDeviceId" to state.biDeviceId.value, "installId" to state.statisticsId.value,
        "channel" to state.channel.value, "country" to getCountry(), "appVersion" to getAppVersion()
    )
    fun urlParams() = getDeviceUserParams()
    fun dynamicInfoJson() = state.dynamicInfoJson

    // Ads, rating, device checks
    fun adsConsent() = state.adsConsent
    /** Ads are allowed unless the consent says they may not be requested. */
    fun isAdAllowed() = state.adsConsent.value != 1
    fun adRequesting() = state.adRequesting
    fun selfOpenStarted() = state.selfOpenStarted
    fun splashRefresh() = state.splashRefresh
    fun inAppReviewMode() = state.inAppReviewMode
    fun teStatus() = state.teStatus
    fun cacheEntry() = state.cacheEntry
    val gpTimestampOfToday: Long get() = state.cacheEntry.value

    // App list and microG
    fun appCacheTime() = state.appCacheTime
    fun appListLoaded() = state.appCacheTime
    fun microGPackageList() = state.microGPackageList
    fun microGRequestTime() = state.microGRequestTime
    fun cacheVersionCodes() = state.cacheVersionCodes

    // Home screen
    val editMode get() = state.editMode
    fun deleteState() = state.editMode
    val homeFlag get() = state.homeFlag
    fun appForegroundState() = state.appForegroundState
    fun mainActivityAlive() = state.mainActivityAlive
    fun processStarted() = state.processStarted
    fun defaultsInitialized() = state.defaultsInitialized
    fun defaultToggle() = state.defaultToggle
    fun plusGuideDismissed() = state.plusGuideDismissed
    fun recommendGuideDismissed() = state.recommendGuideDismissed
    val socialPermissionEnabled get() = state.socialPermissionEnabled
    val pendingSocialPackages get() = state.pendingSocialPackages
    val store get() = this
    /** When the add page was last opened. */
    var lastAddTime: Long
        get() = state.lastAddTime.value
        set(value) = state.lastAddTime.set(value)

    // This install
    private val packageInfo get() = app.packageManager.getPackageInfo(app.packageName, 0)
    fun getInstallTime() = packageInfo.firstInstallTime
    fun getAppVersion(): String = packageInfo.versionName.orEmpty()
}

/** DataStore's values, read from the app's storage when built. */
private class State(private val app: Application) {
    private fun <T : Any> saved(key: String, default: T, file: String = "datastore") =
        SharedPreference(app, file, key, default).let { StoreValue(it, it::setValue) }

    private fun <T : Any> watched(key: String, default: T) =
        ObservableSharedPreference(app, "datastore", key, default).let { StoreValue(it, it::setValue) }

    private fun <T> memory(default: T) = MemoryPreference(default).let { StoreValue(it, it::setValue) }

    private fun <T> derived(read: () -> T) = StoreValue(object : Preference<T> {
        override val value get() = read()
        override val defaultValue get() = read()
    }, {})

    private val prefsStore by lazy { PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("datastore") } }

    val privacyAgreed = saved("privacy_agreed", false)
    val launchCount = saved("launch_count", 0)
    val statisticsId = saved("statistics_id", "")
    val newUserFlag = saved("new_user_flag", true)
    val newUserPending = saved("new_user_pending", true)
    val newUserInfoJson = saved("new_user_info_json", "")
    val newUserMark = saved("new_user_mark", 0)
    /** The Android id, asked again while it is still unknown. */
    val biDeviceId = LazyDefaultPreference("") {
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }.let { StoreValue(it, it::setValue) }
    val refreshTrigger by lazy { DataStorePreferenceCache(prefsStore, booleanPreferencesKey("refresh_trigger"), false) }

    val abGroups = saved("ab_groups", emptySet<String>())
    val abFetchTime = saved("ab_fetch_time", 0L)
    val abCachedString = derived { abGroups.value.joinToString(",") }
    val dailyRefreshEnabled = saved("daily_refresh_enabled", false)
    val dailyReopenMarked = saved("daily_reopen_marked", false)

    val googleAdId = watched("google_ad_id", "")
    val firebaseId = watched("firebase_id", "")
    val advertisingId = watched("advertising_id", "")
    val channel = watched("channel", "")
    val referrer = watched("referrer", "")
    val attributionData = watched("attribution_data", "")
    val deviceAttribution = derived { runCatching { Attribution(JSONObject(attributionData.value)) }.getOrNull() }
    val lastTrackInfo = saved("last_track_info", "")

    val ipCountry = saved("ip_country", "", "ip_config")
    val ip = saved("ip", "", "ip_config")
    val ipCdnResponse = memory(IpCdnResponse())
    val ipCdnConfig = memory(IpCdnConfig())
    val dynamicInfoJson = saved("dynamic_info_json", "")

    /** 2: ads may be requested, 1: they may not (ConsentHelper); 0 before consent is gathered. */
    val adsConsent = saved("ads_consent", 0)
    val adRequesting = memory(false)
    val selfOpenStarted = memory(false)
    val splashRefresh = AtomicBoolean()
    val inAppReviewMode = saved("in_app_review_mode", 0)
    val teStatus = saved("te_status", 0)
    /** The start of the day the rating rule counts from: stamped on the first read, then kept; refresh() reads it again. */
    private val gpTimestamp = SharedPreference(app, "datastore", "gp_timestamp_of_today", 0L)
    val cacheEntry = LazyDefaultPreference(0L) { gpTimestamp.value.takeIf { it != 0L } ?: startOfToday().also(gpTimestamp::setValue) }
        .let { StoreValue(it, { day -> gpTimestamp.setValue(day); it.setValue(day) }, it::reset) }

    private fun startOfToday() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** When the installed-app list was last loaded; update() stamps it. */
    val appCacheTime = SharedPreference(app, "datastore", "app_cache_time", 0L)
        .let { StoreValue(it, it::setValue) { it.setValue(System.currentTimeMillis()) } }
    val microGPackageList = ObservableSharedPreference<Collection<String>>(app, "datastore", "microg_package_list", emptySet())
        .let { StoreValue(it, { list -> it.setValue(list.toSet()) }) }
    val microGRequestTime by lazy { CachedValue(DataStorePreferenceCache(prefsStore, longPreferencesKey("microg_request_time"), 0L)) }
    val cacheVersionCodes by lazy { CachedValue(DataStorePreferenceCache(prefsStore, stringSetPreferencesKey("cache_version_codes"), emptySet())) }

    /** The home grid's edit mode: delete badges shown; back leaves it. */
    val editMode = memory(false)
    val homeFlag = AtomicBoolean()
    val appForegroundState = memory(false)
    val mainActivityAlive = memory(false)
    val processStarted = memory(false)
    val defaultsInitialized = saved("defaults_initialized", false)
    val defaultToggle = saved("default_toggle", false)
    val plusGuideDismissed = saved("plus_guide_dismissed", false)
    val recommendGuideDismissed = saved("recommend_guide_dismissed", false)
    val socialPermissionEnabled = saved("social_permission_enabled", false)
    val pendingSocialPackages = PendingPackages()
    val lastAddTime = saved("last_add_time", 0L)
}
