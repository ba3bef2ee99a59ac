package app.push

import android.content.Context
import android.text.TextUtils
import com.galtenor.kxqp.push.model.PushData
import com.galtenor.kxqp.ui.WebWhatsActivity

/** A web page (type 5, TYPE_WEB): the push's click_url in the app's web page; without a url nothing opens. */
class WebViewPushHandler : PushHandler() {
    override fun matches(context: Context, data: PushData) = data.getType() == 5

    override fun execute(context: Context, data: PushData) {
        val url = data.getClickUrl()
        if (TextUtils.isEmpty(url)) return
        WebWhatsActivity.start(context, url)
    }
}
