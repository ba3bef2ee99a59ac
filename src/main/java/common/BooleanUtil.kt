package common

object BooleanUtil {
    @JvmStatic
    fun toInt(value: Boolean): Int = if (value) 1 else 0
}
