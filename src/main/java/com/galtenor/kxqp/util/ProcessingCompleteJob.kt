/*
 * Shows the processing-complete toast, then dismisses the stored processing and progress dialogs,
 * leaving the checking dialog untouched.
 */
package com.galtenor.kxqp.util

import android.content.Context
import app.manage.ToastUtil
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.DialogUtil

// 处理并拷贝 obb 配置文件，全部完成
internal suspend inline fun processingCompleteJob(context: Context) {
    ToastUtil.showText(context, context.getString(R.string.processing_complete))
    DialogUtil.dismiss(AssetPacksUtil.processingDialog)
    DialogUtil.dismiss(AssetPacksUtil.progressDialog)
}
