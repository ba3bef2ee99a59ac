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
    // Each message is removed before it is sent, so at most one of each stays queued. Message 2 is
    // sent before 1.
    if(intent.getAction().equals(context.getPackageName() + ".action.addList.done")) {
      Log.d(FirstStartActivity.TAG, "mReceiver ACTION_ADD_LIST_DONE ");
      this.firstStartActivity.handler.removeMessages(2);
      Message message = this.firstStartActivity.handler.obtainMessage(2);
      this.firstStartActivity.handler.sendMessage(message);
      this.firstStartActivity.handler.removeMessages(1);
      message = this.firstStartActivity.handler.obtainMessage(1);
      this.firstStartActivity.handler.sendMessage(message);
    } else if(intent.getAction().equals(this.firstStartActivity.getPackageName() + "addgame")) {
      String pkg = intent.getStringExtra("pkg");
      if(pkg != null) {
        // The extra holds colon-separated package names, so "a:b" adds two checked items.
        String[] pkgs = pkg.split(":");
        int pkgsLen = pkgs.length;
        for(int i = 0; i < pkgsLen; ++i) {
          FirstStartActivity.AppItem appItem = this.firstStartActivity.new AppItem();
          String packageName = pkgs[i];
          appItem.setPackageName(packageName);
          appItem.setChecked(true);
          appItem.order = FirstStartActivity.access$1800(intent.getStringExtra("pkg"));
          appItem.label = this.firstStartActivity.labels[appItem.order];
          this.firstStartActivity.appItems.add(appItem);
          this.firstStartActivity.listAdapter.notifyDataSetChanged();
        }
        // Shows the bar only when it is fully GONE, with the same slide-in used by
        // BottomBarToggleListener.
        if(this.firstStartActivity.bottomBar.getVisibility() == View.GONE) {
          Animation animation;
          this.firstStartActivity.bottomBar.setVisibility(View.VISIBLE);

          int animationIndentity = this.firstStartActivity.getResources().getIdentifier("bottom_ok_in", "anim", this.firstStartActivity.appContext.getPackageName());
          animation = AnimationUtils.loadAnimation(this.firstStartActivity.appContext, animationIndentity);
          animation.setAnimationListener(new AddGameShowAnimListener(this));
          this.firstStartActivity.bottomBar.startAnimation(animation);

        }
      }
    }
  }
}
