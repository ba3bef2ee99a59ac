package com.galdelia.android.utils

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Provides App Set ID from Google Play Services.
 * Gracefully handles cases where Google Play Services is absent.
 */
class AppSetIdProvider(context: Context?) {

    /**
     * Both fields stay null when the context is null, when Play Services is absent, or when the
     * lookup fails or times out.
     */
    var appSetId: String? = null
        private set

    var appSetIdScope: String? = null
        private set

    init {
        if (context != null) {
            try {
                // The constructor blocks the calling thread for up to 2 seconds while waiting for
                // the Task.
                fetchAppSetId(context)
            } catch (e: ClassNotFoundException) {
                // Google Play Services absent
            } catch (e: NoClassDefFoundError) {
                // Google Play Services absent
            } catch (e: Exception) {
                // AppSet ID not available
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fetchAppSetId(context: Context) {
        // This catch only handles Exception. A NoClassDefFoundError from touching AppSet when the
        // library is absent reaches the catch in init.
        try {
            // Use reflection to call AppSet APIs
            val getClientMethod = AppSet::class.java.getMethod(
                "getClient",
                Context::class.java
            )
            val client = getClientMethod.invoke(null, context)

            if (client == null) {
                return
            }

            // Get task from client.getAppSetIdInfo()
            val getAppSetIdInfoMethod = client.javaClass.getMethod("getAppSetIdInfo")
            val task = getAppSetIdInfoMethod.invoke(client)

            if (task == null) {
                return
            }

            // Create latch to wait for async result
            val latch = CountDownLatch(1)
            // Written by the listener thread. The latch's countDown/await pairing makes the write
            // visible after await returns true.
            var resultInfo: Any? = null

            // Create success listener using dynamic proxy
            val successListener = Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(OnSuccessListener::class.java)
            ) { _, method, args ->
                if (method.name == "onSuccess") {
                    resultInfo = args?.get(0)
                    latch.countDown()
                }
                null
            }

            // Create failure listener using dynamic proxy
            val failureListener = Proxy.newProxyInstance(
                AppSetIdProvider::class.java.classLoader,
                arrayOf(OnFailureListener::class.java)
            ) { _, method, _ ->
                if (method.name == "onFailure") {
                    // Failure releases the latch early with resultInfo still null, so nothing gets
                    // parsed.
                    latch.countDown()
                }
                null
            }

            // Add listeners to task
            val addOnSuccessListenerMethod = task.javaClass.getMethod(
                "addOnSuccessListener",
                OnSuccessListener::class.java
            )
            // The call returns the Task, so the failure listener is added to that returned object.
            val taskWithSuccess = addOnSuccessListenerMethod.invoke(task, successListener)

            val addOnFailureListenerMethod = taskWithSuccess.javaClass.getMethod(
                "addOnFailureListener",
                OnFailureListener::class.java
            )
            addOnFailureListenerMethod.invoke(taskWithSuccess, failureListener)

            // Wait for result
            if (latch.await(2L, TimeUnit.SECONDS) && resultInfo != null) {
                parseAppSetIdInfo(resultInfo!!)
            }

        } catch (e: Exception) {
            // Error fetching AppSet ID
        }
    }

    private fun parseAppSetIdInfo(info: Any) {
        try {
            // info is AppSetIdInfo, let's use reflection to call getId() and getScope()
            val infoClass = info.javaClass
            val getIdMethod = infoClass.getMethod("getId")
            val getScopeMethod = infoClass.getMethod("getScope")

            // The id is already set even if the scope lookup below throws, which leaves
            // appSetIdScope null.
            appSetId = getIdMethod.invoke(info) as String?
            val scope = getScopeMethod.invoke(info) as Int

            // Look up the SCOPE_APP constant
            val scopeAppField = AppSetIdInfo::class.java.getField("SCOPE_APP")
            val scopeApp = scopeAppField.getInt(null)

            // Any scope value other than SCOPE_APP is reported as "developer".
            appSetIdScope = if (scope == scopeApp) {
                "app"
            } else {
                "developer"
            }
        } catch (e: Exception) {
            // Error parsing AppSet ID
        }
    }
}
