/*
 * Collects numbered help entries from string resources into the shared helpItems list of a lazily
 * created singleton; each call to loadItems rebuilds that list.
 */
package com.brabezo.home.grid;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.kxqp.top.R;

import java.util.ArrayList;
import java.util.List;

import com.galtenor.kxqp.util.AppIconLoader;
import app.manage.AppEntry2;

class HelpCenter {
    private static HelpCenter instance;

    public List<AppEntry2> helpItems = new ArrayList<>();

    private final String dataName = "HelpData";

    private HelpCenter(Context context) {
    }

    public static synchronized HelpCenter getInstance(Context context) {
        if (instance == null) {
            instance = new HelpCenter(context);
        }
        return instance;
    }

    /**
     * 加载帮助数据
     * @param context Context
     */
    public void loadItems(Context context) {
        // Cleared first, so repeated loads do not duplicate entries.
        helpItems.clear();
        String appName = context.getString(R.string.da_app_name);
        boolean loadMore = true;
        int index = 1;
        // Scans help_center_question1 and help_center_ask1, then index 2, and so on, stopping at
        // the first index where either id is missing (0). With pairs 1 to 3 defined, index 4 ends
        // the loop with three entries. A pair with empty text is skipped but still advances the
        // index. The app name is formatted into each question and answer, which are stored as name
        // and version.
        while (loadMore) {
            //找不到对应的问题或回答资源则停止
            int questionResId = AppIconLoader.getStringId(context, "help_center_question" + index);
            int askResId = AppIconLoader.getStringId(context, "help_center_ask" + index);
            if (loadMore = (questionResId > 0 && askResId > 0)) {
                String question = context.getString(questionResId);
                String ask = context.getString(askResId);
                if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(ask)) {
                    AppEntry2 entry = new AppEntry2();
                    entry.setName(String.format(question, appName));
                    entry.setVersion(String.format(ask, appName));
                    helpItems.add(entry);
                }
                index++;
            }
        }
    }
}
