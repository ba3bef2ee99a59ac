/*
 * Shows the failure toast and dismisses the processing, progress and checking dialogs; the
 * completion path leaves the checking dialog alone.
 */
package com.galtenor.kxqp.util

import android.content.Context
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil

// 处理并拷贝 obb 配置文件，失败
internal suspend inline fun processingFailedJob(context: Context) {
    ToastUtil.showText(context, context.getString(R.string.failed_to_process_files))
    DialogUtil.dismiss(AssetPacksUtil.processingDialog)
    DialogUtil.dismiss(AssetPacksUtil.progressDialog)
    DialogUtil.dismiss(AssetPacksUtil.checkingDialog)
}
