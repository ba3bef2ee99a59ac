/*
 * Builds the help center list from numbered string resource pairs, "help_center_question"+i and
 * "help_center_ask"+i for i = 1, 2, ..., stopping at the first index where either is missing. One
 * instance is shared through the synchronized getInstance, and its constructor ignores the Context
 * passed in.
 */
package com.brabezo.keepalive.help;

import android.content.Context;
import android.text.TextUtils;

import com.galtenor.kxqp.top.R;
import ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;

class HelpData {
    private final String TAG = "HelpData";
    private static HelpData obj = null;
    public List<HelpItem> items = new ArrayList<>();

    private HelpData(Context context) {
    }

    public void loadItems(Context ctx) {
        // Clearing first keeps repeated calls from duplicating entries.
        items.clear();
        String arg = ctx.getString(R.string.da_app_name);
        int i = 1;
        while (i > 0) {
            int idx = DensityUtil.getStringId(ctx, "help_center_question" + i);
            int idy = DensityUtil.getStringId(ctx, "help_center_ask" + i);
            if (idx > 0 && idy > 0) {
                String question = ctx.getString(idx);
                String ask = ctx.getString(idy);
                // A pair with an empty string is skipped, but the loop goes on to the next index.
                if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(ask)) {
                    HelpItem item = new HelpItem();
                    // Both strings take the app name as their first format argument.
                    item.setQuestion(String.format(question, arg));
                    item.setAnswer(String.format(ask, arg));
                    items.add(item);
                }
            } else {
                // Together with the i++ below this makes i 0 and ends the loop; e.g. if question3
                // is missing, items 1 and 2 are kept.
                i = -1;
            }
            i++;
        }
    }

    public synchronized static HelpData getInstance(Context ctx) {
        if (obj == null) {
            obj = new HelpData(ctx);
        }
        return obj;
    }
}
