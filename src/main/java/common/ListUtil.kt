package common

import android.content.pm.PackageInfo
import android.os.Build

object ListUtil {
    fun <T> orEmpty(list: List<T>?): List<T> = list ?: emptyList()

    fun <T> nonNull(list: List<T>?) = orEmpty(list)

    /** Moves the element at [from] to [to]; the elements between shift by one. */
    fun <T> move(list: MutableList<T>, from: Int, to: Int) {
        list.add(to, list.removeAt(from))
    }
}

fun <T> List<T>?.orEmptyList(): List<T> = ListUtil.orEmpty(this)

fun <T> List<T>?.orEmptyArrayList(): ArrayList<T> = if (this is ArrayList) this else ArrayList(orEmpty())

@Suppress("DEPRECATION")
fun PackageInfo.getVersionCode(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

fun PackageInfo.versionCodeCompat() = getVersionCode()

fun PackageInfo.getCompatVersionCode() = getVersionCode()
