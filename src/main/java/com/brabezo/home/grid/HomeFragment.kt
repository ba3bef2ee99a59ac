package com.brabezo.home.grid

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** The home grid: the cloned apps and the entries around them, hosted by MainActivity. */
class HomeFragment : Fragment() {
    lateinit var mContext: Context
    lateinit var mActivity: Activity
    lateinit var mView: View
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mActivity = requireActivity()
        mContext = mActivity
        mView = inflater.inflate(R.layout.fragment_home, container, false)
        recyclerView = mView.findViewById(R.id.rv_apps)
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        mView.findViewById<View>(R.id.tv_incognito_new).visibility =
            if (incognitoPrefs().getBoolean("entry_clicked", false)) View.GONE else View.VISIBLE
        mView.findViewById<View>(R.id.ll_incognito).setOnClickListener(IncognitoClickListener(Ref.LongRef(), 500, this))
        // a closed VIP pay dialog may lead to the reward offer
        lifecycleScope.launch(block = ObservePayDialogSuspendLambda(this))
        return mView
    }

    private fun incognitoPrefs() = mContext.getSharedPreferences("incognito_entry", Context.MODE_PRIVATE)

    /** The incognito entry was opened: its "new" badge goes for good. */
    fun clickIncognitoEntry() {
        incognitoPrefs().edit().putBoolean("entry_clicked", true).apply()
        mView.findViewById<View>(R.id.tv_incognito_new).visibility = View.GONE
    }

    /** Re-reads the clones after an app was added (MainActivity calls this on each focus change). */
    fun refreshAfterAddApp() {
        if (!::recyclerView.isInitialized) return
        recyclerView.adapter?.notifyDataSetChanged()
    }
}
