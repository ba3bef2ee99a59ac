package manage

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore

/** Whether the app may talk to its server: only once the user has agreed to the privacy terms. */
object ManageGuard {
    fun check(context: Context): Boolean = DataStore.privacyAgreed.value
}
