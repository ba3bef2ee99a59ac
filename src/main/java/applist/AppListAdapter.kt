package applist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.manage.AppEntry
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.util.AddDataBuildUtil

/**
 * The add page's list of installed apps: the hot (recommended) ones first under one "hot" header,
 * then all of them A–Z with a letter header at the head of each letter group.
 */
class AppListAdapter(
    private val context: Context,
    private val onClick: (AppEntry) -> Unit
) : RecyclerView.Adapter<AppListAdapter.Holder>() {

    private val items = ArrayList<AppEntry>()

    fun setData(list: List<AppEntry>) {
        items.clear()
        // The hot entries are local copies (AddDataBuildUtil.getRecommendedAppInfos), which is how
        // isPopular tells them apart from the same app in the A–Z part.
        items.addAll(AddDataBuildUtil.getRecommendedAppInfos(context, list))
        items.addAll(AddDataBuildUtil.markGroupHeads(list.toMutableList()))
    }

    fun isPopular(appInfo: AppEntry): Boolean = appInfo.isLocal()

    /** The position of the first A–Z entry under the letter, or -1 when no app starts with it. */
    fun getPositionForLetter(letter: String): Int =
        items.indexOfFirst { !isPopular(it) && it.sort.sortLetter.equals(letter, ignoreCase = true) }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.add_game_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = items[position]
        val header = when {
            isPopular(entry) -> if (position == 0) context.getString(R.string.hot_app) else null
            entry.sort.first -> entry.sort.sortLetter
            else -> null
        }
        holder.letter.visibility = if (header == null) View.GONE else View.VISIBLE
        holder.letter.text = header
        holder.name.text = entry.appName
        holder.icon.setImageDrawable(entry.icon ?: runCatching {
            context.packageManager.getApplicationIcon(entry.packageName)
        }.getOrNull())
        holder.itemView.setOnClickListener { onClick(entry) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val letter: TextView = view.findViewById(R.id.add_game_item_letter)
        val icon: ImageView = view.findViewById(R.id.add_game_item_icon)
        val name: TextView = view.findViewById(R.id.add_game_item_name)
    }
}
