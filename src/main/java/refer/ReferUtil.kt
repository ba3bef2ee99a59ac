package refer

import com.galtenor.kxqp.util.SequenceCounter

/** Where the user came to the VIP offer from, as the pay events report it. */
object ReferUtil {
    /** Set once the user closed a VIP pay dialog without paying. */
    @Volatile
    var userCancelPayDialog = false

    fun getRefer() = when (val path = SequenceCounter.getCounterA()) {
        13 -> "TYPE_FREE"
        15 -> "TYPE_REMOVE_AD"
        else -> "TYPE_$path"
    }
}
