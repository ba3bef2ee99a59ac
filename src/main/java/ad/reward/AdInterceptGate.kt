package ad.reward

import android.content.Context
import com.galtenor.kxqp.ads.util.AdManager
import com.galtenor.kxqp.datastore.DataStore

/** Holds ads back: none at all while the store review mode is on, none at a place the settings disable. */
object AdInterceptGate {
    fun isBlocked(context: Context) = DataStore.inAppReviewMode().value == 1
    fun shouldIntercept(context: Context) = isBlocked(context)
    fun isIntercepted(context: Context, placeId: Int) = isBlocked(context) || AdManager.isAdDisabled(context, placeId)
}
