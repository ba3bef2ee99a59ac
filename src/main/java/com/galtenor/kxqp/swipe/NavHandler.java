/*
 * Handles the guide's delayed messages: code 0 moves the pager from page 0 to page 1, and only if
 * page 0 is still showing, so a late message leaves a user who already swiped away alone; code 4
 * finishes the activity.
 */
package com.galtenor.kxqp.swipe;

import android.os.Handler;
import android.os.Message;

final class NavHandler extends Handler {

    private final NavActivity2 activity;

    NavHandler(NavActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 0:
                if (activity.viewPager.getCurrentItem() == 0) {
                    activity.viewPager.setCurrentItem(1);
                }
                return;
            case 4:
                activity.finish();
                return;
            default:
                return;
        }
    }
}
