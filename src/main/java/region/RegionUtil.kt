package region

import android.content.Context
import com.galtenor.kxqp.datastore.DataStore

/** The country key of the eCPM tables: the user's country code in upper case. */
object RegionUtil {
    fun keyFor(countryCode: String) = countryCode.uppercase()
    fun keyFor(context: Context) = keyFor(DataStore.getCountryCode())
}
