package com.galtenor.kxqp.platforms

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.PriActivity
import com.galtenor.kxqp.ui.base.BaseActivity
import download.DownloadManager

/** Picks a clone to move into the private space; a tap moves it and closes the page. */
class AddPriGameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.priv_add_to_sz)
        val apps = DownloadManager.getInstance(this).getMDownloadedAppList(-1, 0)
            .filterNot { PriActivity.isInPrivateSpace(this, it) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, apps.map { it.appName })
        list.setOnItemClickListener { _, _, position, _ ->
            PriActivity.moveToPrivateSpace(this, apps[position])
            finish()
        }
        setContentView(list)
    }
}
