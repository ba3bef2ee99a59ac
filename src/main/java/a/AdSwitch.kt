package a

import com.galtenor.kxqp.datastore.DataStore

/** The ad switch: on while this user's ads may be requested (consent). */
object AdSwitch {
    @JvmStatic
    fun isEnabled() = DataStore.isAdAllowed()
}
