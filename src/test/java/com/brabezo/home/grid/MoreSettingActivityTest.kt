package com.brabezo.home.grid

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.TextView
import com.galtenor.kxqp.datastore.DataStore
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.AccountDeletionActivity
import com.galtenor.kxqp.ui.CollectLogsActivity
import com.galtenor.kxqp.ui.SubManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MoreSettingActivityTest {

    /** Each row opens its screen, and that screen comes up with its title; the private-space row is hidden. */
    @Test
    fun rowsOpenTheirScreens() {
        DataStore.init(RuntimeEnvironment.getApplication())
        val settings = Robolectric.buildActivity(MoreSettingActivity::class.java).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.set_private).visibility)
        val rows = mapOf(
            R.id.rl_task_manager to (TaskManagerActivity::class.java to R.string.task_manager_name),
            R.id.rl_faqs to (FaqsActivity::class.java to R.string.faq),
            R.id.rl_feedback to (FeedbackActivity::class.java to R.string.feedback),
            R.id.rl_about to (AboutActivity::class.java to R.string.about),
            R.id.rl_update to (AboutActivity::class.java to R.string.about),
            R.id.rl_subscription_manager to (SubManagerActivity::class.java to R.string.subscription_manager),
            R.id.rl_collect_logs to (CollectLogsActivity::class.java to R.string.collect_logs_title),
            R.id.rl_account_deletion to (AccountDeletionActivity::class.java to R.string.account_deletion_title),
        )
        for ((row, screen) in rows) {
            settings.findViewById<View>(row).performClick()
            val started = shadowOf(settings).nextStartedActivity
            assertEquals(screen.first.name, started.component?.className)
            @Suppress("UNCHECKED_CAST")
            val opened = Robolectric.buildActivity(screen.first as Class<Activity>, started).setup().get()
            assertEquals(settings.getString(screen.second), opened.findViewById<TextView>(R.id.tv_title).text.toString())
        }
    }

    /** The FAQ screen lists the help pairs (HelpCenter), each with the app name filled in. */
    @Test
    fun faqListsTheHelpPairs() {
        val faqs = Robolectric.buildActivity(FaqsActivity::class.java).setup().get()
        val list = faqs.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_faqs)
        assertEquals(8, list.adapter!!.itemCount)
        assertTrue(HelpCenter.getInstance(faqs).helpItems.all { !it.name.isNullOrEmpty() && !it.version.isNullOrEmpty() })
    }
}
