/*
 * Keeps one persisted user profile and drives its session from how many of the app's activities
 * are started. The profile is read from the datasource once during construction. After that, every
 * change (session start, pause and end, reset, purchase and ad revenue) runs as a task on one
 * single-thread executor that updates profileData and writes its JSON back, so changes apply and
 * persist in the order they were submitted. Activity start and stop callbacks, registered at
 * construction, turn the first start into a session resume and the last stop into a pause. destroy
 * unregisters the callbacks and shuts the executor down, so it belongs after all other calls.
 */
package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal class UserProfileManager private constructor(
    context: Context,
    private val datasource: GaldeliaDatasource
) : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Volatile so the unlocked first read in getInstance sees an instance written by another
         * thread.
         */
        @Volatile
        private var instance: UserProfileManager? = null

        // Session timeout in milliseconds
        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS

        @JvmStatic
        fun getInstance(context: Context, datasource: GaldeliaDatasource): UserProfileManager {
            // Double-checked locking: once an instance exists, the context and datasource passed
            // to later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also { instance = it }
            }
        }

        @JvmStatic
        internal fun clearInstance() {
            // Shutting down lets tasks already queued finish, but the executor rejects any task
            // submitted to the old instance afterwards.
            instance?.destroy()
            instance = null
        }
    }

    /**
     * Null when the application context is not an Application; then no callbacks are registered
     * and only the init task starts a session.
     */
    private val applicationReference: WeakReference<Application?> =
        WeakReference(context.applicationContext as? Application)

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val activeActivityCount = AtomicInteger(0)

    /**
     * Declared before the init block, so the profile is loaded on the constructing thread before
     * the first session task is queued.
     */
    var profileData: UserProfileData = loadFromStorage()
        private set

    init {
        setupLifecycleCallbacks()
        // Start or resume session on init
        executorService.execute {
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    private fun loadFromStorage(): UserProfileData {
        val jsonString = datasource.getUserProfileData()
        return UserProfileData.fromJson(jsonString)
    }

    private fun saveToStorage() {
        datasource.setUserProfileData(profileData.toJson())
    }

    private fun setupLifecycleCallbacks() {
        try {
            val app = applicationReference.get()
            if (app != null) {
                app.registerActivityLifecycleCallbacks(this)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun destroy() {
        try {
            val app = applicationReference.get()
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(this)
            }
        } catch (e: Exception) {
            // Ignore
        }
        executorService.shutdown()
    }

    fun endSession() {
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    val profileDictionary: Map<String, Any>
        get() = profileData.toDictionary()

    val scalarProfileMap: Map<String, String>
        get() = profileData.toScalarMap()

    // ActivityLifecycleCallbacks implementation
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Not used
    }

    override fun onActivityStarted(activity: Activity) {
        // Tracks started minus stopped activities. For A started, B started, A stopped, B stopped,
        // the count goes 1, 2, 1, 0, so only A's start resumes the session and only B's stop
        // pauses it.
        val count = activeActivityCount.incrementAndGet()
        if (count == 1) {
            // App foregrounded - start or resume session
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Not used
    }

    override fun onActivityPaused(activity: Activity) {
        // Not used
    }

    override fun onActivityStopped(activity: Activity) {
        val count = activeActivityCount.decrementAndGet()
        if (count == 0) {
            // App backgrounded - pause session
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not used
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Not used
    }

    fun resetProfile() {
        executorService.execute {
            // A fresh profile replaces the loaded one and gets a new session before it overwrites
            // the stored JSON.
            profileData = UserProfileData()
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double) {
        executorService.execute {
            profileData.recordIAPTransaction(productId, currencyCode, revenue)
            saveToStorage()
        }
    }

    fun recordILRDRevenue(network: String?, revenueUSD: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(network, revenueUSD)
            saveToStorage()
        }
    }
}
