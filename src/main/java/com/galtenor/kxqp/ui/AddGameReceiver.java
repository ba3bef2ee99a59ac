/*
 * Receives two broadcasts for the first-start screen and updates FirstStartActivity's state. A
 * list-done broadcast queues handler messages 2 and then 1. An add-game broadcast appends checked
 * AppItem rows to the activity's apps list and refreshes the adapter. If the OK bar is hidden, it
 * slides in, and AddGameShowAnimListener reveals backText when the slide ends.
 */
package com.galtenor.kxqp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

final class AddGameReceiver extends BroadcastReceiver {
  final FirstStartActivity firstStartActivity;
  AddGameReceiver(FirstStartActivity activity) {
    super();
    this.firstStartActivity = activity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // Both action names are built from the package name at run time, so sender and receiver must
    // build them the same way.
    if(intent.getAction().equals(context.getPackageName() + ".action.addList.done")) {
      Log.d(FirstStartActivity.logTag, "mReceiver ACTION_ADD_LIST_DONE ");
      // Removing before sending leaves at most one pending message of each kind, so repeated
      // broadcasts cannot pile up. Message 2 is queued before message 1, so the handler processes
      // 2 first.
      this.firstStartActivity.msgHandler.removeMessages(2);
      Message message = this.firstStartActivity.msgHandler.obtainMessage(2);
      this.firstStartActivity.msgHandler.sendMessage(message);
      this.firstStartActivity.msgHandler.removeMessages(1);
      message = this.firstStartActivity.msgHandler.obtainMessage(1);
      this.firstStartActivity.msgHandler.sendMessage(message);
    } else if(intent.getAction().equals(this.firstStartActivity.getPackageName() + "addgame")) {
      // The "pkg" extra holds package names joined by ':'; a missing extra means nothing is added.
      String pkg = intent.getStringExtra("pkg");
      if(pkg != null) {
        // For example, "a.b:c.d" splits into two names, giving two new checked rows whose category
        // comes from getCategory and whose description is descs[category].
        String[] pkgs = pkg.split(":");
        int pkgsLen = pkgs.length;
        for(int i = 0; i < pkgsLen; ++i) {
          FirstStartActivity.AppItem appItem = new FirstStartActivity.AppItem(this.firstStartActivity, (byte) 0);
          String packageName = pkgs[i];
          appItem.setPkg(packageName);
          appItem.setChecked(true);
          appItem.category = FirstStartActivity.getCategory(packageName);
          appItem.desc = this.firstStartActivity.descs[appItem.category];
          this.firstStartActivity.apps.add(appItem);
          this.firstStartActivity.appAdapter.notifyDataSetChanged();
        }
        // The bar animates in only when it is GONE, so a second add broadcast does not restart the
        // animation.
        if(this.firstStartActivity.okView.getVisibility() == View.GONE) {
          Animation animation;
          this.firstStartActivity.okView.setVisibility(View.VISIBLE);

          int animationIndentity = this.firstStartActivity.getResources().getIdentifier("bottom_ok_in", "anim", this.firstStartActivity.appContext.getPackageName());
          animation = AnimationUtils.loadAnimation(this.firstStartActivity.appContext, animationIndentity);
          animation.setAnimationListener(new AddGameShowAnimListener(this));
          this.firstStartActivity.okView.startAnimation(animation);

        }
      }
    }
  }
}
