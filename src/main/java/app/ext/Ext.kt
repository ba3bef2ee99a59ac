package app.ext

import android.app.Dialog
import android.view.View
import com.galtenor.kxqp.util.DialogUtil
import common.CoroutineLauncher
import common.ValueUtils
import ext.GuideOverlayHelper
import kotlinx.coroutines.CoroutineScope

fun launchCoroutine(block: suspend CoroutineScope.() -> Unit) = CoroutineLauncher.launch(block)

fun <T> orDefault(value: T?, default: T): T = ValueUtils.orDefault(value, default)

fun hideView(view: View) = GuideOverlayHelper.hide(view)

fun showView(view: View) = GuideOverlayHelper.show(view)

fun dismissDialog(dialog: Dialog?) = DialogUtil.dismissDialog(dialog)

fun showDialog(dialog: Dialog) = DialogUtil.showDialog(dialog)
