package com.brabezo.home.grid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseActivity

/** The help questions and their answers (HelpCenter). */
class FaqsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faqs)
        findViewById<TextView>(R.id.tv_title).setText(R.string.faq)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        val help = HelpCenter.getInstance(this)
        help.loadItems(this)
        val items = help.helpItems.toList()
        val list = findViewById<RecyclerView>(R.id.rv_faqs)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false)
            ) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.findViewById<TextView>(R.id.tv_question).text = items[position].name
                holder.itemView.findViewById<TextView>(R.id.tv_answer).text = items[position].version
            }
        }
    }
}
