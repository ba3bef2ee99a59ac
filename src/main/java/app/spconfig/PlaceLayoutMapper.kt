/*
 * IDs 1, 2, 3, 8 and 13 give sl_<id> (8 → sl_8); others give bl_1.
 */
package app.spconfig

object PlaceLayoutMapper {

    fun layoutNameFor(placeId: Int): String {
        return when (placeId) {
            1,2,3,8,13 -> "sl_$placeId"
            else -> "bl_1"
        }
    }
}
