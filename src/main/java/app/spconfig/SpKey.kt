package app.spconfig

/**
 * SharedPreferences 访问入口 key。
 */
open class SpKey(
    val spName: String
)
