package vast.model

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.galtenor.kxqp.top.R

/**
 * One page of the native banner (NativeBanner): its view, its indicator dot and its texts. Pages that
 * ad loaders make override the type (1 native, 6 video, 7 other ads), [isLoaded] and the player.
 */
open class AdEventInfo(private val pageView: View, private val dot: View, private val title: String?, private val description: String?) {
    interface Player {
        fun play()
        fun pause()
        fun release()
    }

    open fun getType() = 0
    open fun isLoaded() = false
    open fun isPlaying() = false
    open fun getPlayer(): Player? = null
    fun getView() = dot
    fun getPageView() = pageView
    fun getTitle() = title
    fun getDescription() = description

    companion object {
        fun create(context: Context, pageView: View, title: String?, description: String?): AdEventInfo {
            val size = (6 * context.resources.displayMetrics.density).toInt()
            val dot = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginStart = size; marginEnd = size }
                setBackgroundResource(R.drawable.native_banner_dot)
            }
            return AdEventInfo(pageView, dot, title, description)
        }
    }
}
