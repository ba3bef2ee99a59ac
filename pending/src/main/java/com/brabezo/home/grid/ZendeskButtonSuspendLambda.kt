/*
 * Finds the Zendesk button in the home fragment's view, stores it on the fragment, makes a click
 * open the request list, then shows the button.
 */
package com.brabezo.home.grid

import android.view.View
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.ZendeskHelper
import kotlinx.coroutines.CoroutineScope

internal class ZendeskButtonSuspendLambda(
    private val home: HomeFragment
) : suspend (CoroutineScope) -> Unit
{
    override suspend fun invoke(scope: CoroutineScope)
    {
        this.home.mBtnZendesk = this.home.mView.findViewById(R.id.btn_zendesk)
        this.home.mBtnZendesk.setOnClickListener { ZendeskHelper.openRequestList(this.home.mContext) }
        this.home.mBtnZendesk.visibility = View.VISIBLE
    }
}
