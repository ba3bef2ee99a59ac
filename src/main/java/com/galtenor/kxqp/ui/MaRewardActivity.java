/*
 * Shows a rewarded-video page where a signed-in, non-VIP user watches ads to build up counts and
 * exchanges them for VIP time. On create it picks an ad backend from a stored setting, preloads an
 * ad and checks login. A successful login leads to a VIP check and then a fetch of reward state
 * through RewardManager, whose reward info the click handlers later read. Clicks are routed by
 * view tags to back, watch or claim actions. Asking for an ad that is not ready starts a
 * main-thread handler that polls once a second, with a ten-second timeout; closing an ad reports
 * the watch and redraws the counters, and each backend reply dismisses the shared loading dialog.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.client.helper.ActivityResultHelper;
import com.galtenor.kxqp.util.DialogUtil;
import prefs.SharedPrefsUtil;
import app.manage.LoadingDialogs;
import com.app.client.helper.LoginUtils;
import com.app.client.helper.RewardManager;
import com.galtenor.kxqp.util.ResourceUtils;
import app.manage.ToastUtil;
import com.app.client.helper.account.AccountManager;
import com.galtenor.kxqp.util.VipUtils;
import com.app.client.listener.AbstractAdListener;
import com.galtenor.kxqp.top.R;
import com.galtenor.kxqp.ads.base.BaseFactory;
import com.galtenor.kxqp.ads.base.RewardAd;
import com.galtenor.kxqp.ads.callback.RewardAdCallback;
import com.galtenor.kxqp.ads.util.InitFactory;
import com.galtenor.kxqp.model.MaRewardResponseInfo;
import com.galtenor.kxqp.ui.base.BaseActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The activity passes itself as the callback to both preload and load, so ad events from either
 * route arrive in the overrides near the end.
 */
public class MaRewardActivity extends BaseActivity implements RewardAdCallback {

    private static final String TAG = "MaRewardActivity";
    Context context;
    private TextView watchTimesText, leftTimesText, regulationsText;
    private Dialog loadingDialog;
    private LoadingDialogs loadingDialogFactory;
    /**
     * Both fields are filled from RewardManager.getInstance(): the first is used for network calls
     * and dialogs, the second for reading reward info in the limit checks.
     */
    private RewardManager rewardService, rewardInfoService;
    private final int rewardType = 1;
    private RewardAd rewardAd;
    /**
     * Starts at 0, so the first pullRewardData call is always more than an hour past it and always
     * fetches.
     */
    private long lastPullTime;
    // 1000：每秒检查广告是否可展示；1001：10秒后仍未加载成功则提示无广告
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    // Messages are posted only from showRewardAd after its null check, so rewardAd
                    // is set whenever this runs.
                    if (rewardAd.isLoaded()) {
                        removeMessages(1001);
                        removeMessages(1000);
                        rewardAd.show();
                    } else {
                        // Removing before re-posting keeps at most one pending poll, even if
                        // showRewardAd also queued one.
                        removeMessages(1000);
                        sendEmptyMessageDelayed(1000, 1000);
                    }
                    break;
                case 1001:
                    // A loaded ad would already have been shown by the poll, which also removes
                    // this timeout, so this branch only ends a failed wait: stop polling, hide the
                    // dialog and report no fill.
                    if (!rewardAd.isLoaded()) {
                        removeMessages(1000);
                        cancelLoading();
                        showToast(R.string.reward_failed_hint_no_fill);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_ma_reward);
        initViews();
        // 加载广告
        int con = SharedPrefsUtil.getInt(context, "admob_award", "reward_platform", 9);
        Log.d(TAG, "onCreate: con = " + con);
        BaseFactory factory = InitFactory.getFactoryByType(context, con);
        if (factory != null) {
            rewardAd = factory.getRewardAd();
        }
        rewardService = RewardManager.getInstance();
        loadingDialogFactory = LoadingDialogs.INSTANCE;
        rewardInfoService = RewardManager.getInstance();

        // Preloading starts before the login check finishes, so an ad may already be ready by the
        // first tap.
        startAdLoading();
        LoginUtils.checkLogin(this, new AbstractAdListener() {
            @Override
            public void onLoginSucceeded() {
                super.onLoginSucceeded();
                // Each login result is posted with runOnUiThread, so toasts, view updates and
                // finish run on the main thread.
                runOnUiThread(() -> checkVipOrPullData());
            }

            /**
             * 检查VIP或者拉取数据
             */
            private void checkVipOrPullData() {
                // VIP users are told they cannot use the page and it closes before any reward data
                // is fetched.
                if (VipUtils.isVip(context)) {
                    showToast(R.string.reward_failed_hint_vip);
                    finish();
                } else {
                    // 调用接口
                    pullRewardData();
                }
            }

            @Override
            public void onLoginFailed() {
                super.onLoginFailed();
                runOnUiThread(() -> onGoogleLoginFailed());
            }

            private void onGoogleLoginFailed() {
                showToast(R.string.google_login_failed);
                finish();
            }

            @Override
            public void onLoginCancelled() {
                super.onLoginCancelled();
                runOnUiThread(() -> onLoginRequired());
            }

            private void onLoginRequired() {
                showToast(R.string.reward_failed_hint_login);
                finish();
            }
        });
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.reward_activity_title);
        View backView = findViewById(R.id.iv_back);
        // Tags 1, 2 and 3 are the cases onClick switches on; a new clickable view needs a tag and
        // a matching case.
        backView.setTag(1);
        backView.setOnClickListener(this);
        View imageView = findViewById(R.id.iv_watch_reward_video);
        imageView.setOnClickListener(this);
        imageView.setTag(2);
        View buttonReceive = findViewById(R.id.btn_receive);
        buttonReceive.setOnClickListener(this);
        buttonReceive.setTag(3);
        watchTimesText = findViewById(R.id.tv_watch_times);
        leftTimesText = findViewById(R.id.tv_left_times);
        regulationsText = findViewById(R.id.tv_reward_regutions_content);
    }

    /**
     * 拉取数据
     */
    final void pullRewardData() {
        Log.d(TAG, "pullData: ");
        long now = System.currentTimeMillis();
        // Math.abs keeps the gap positive if the clock moved backwards.
        long diffTime = Math.abs(now - lastPullTime);
        if (diffTime < TimeUnit.HOURS.toMillis(1)) {
            Date lastPullDate = DialogUtil.getDayStart(lastPullTime, 0);
            Date nowDate = DialogUtil.getDayStart(now, 0);
            // A pull is skipped only when it is under an hour since the last one and both times
            // give the same getDayStart value; a new day, as across midnight, forces a fetch even
            // inside the hour.
            if (lastPullDate.getTime() == nowDate.getTime()) {
                return;
            }
        }
        // Stamped before the request, so a failed fetch also blocks another pull in the same
        // window.
        lastPullTime = now;
        showLoading();
        rewardService.fetchRewardInfo(context, new RewardManager.RewardInfoCallback() {
            @Override
            public void onSuccess(MaRewardResponseInfo info) {
                cancelLoading();
                showRewardInfo(info);
            }

            @Override
            public void onFailure(MaRewardResponseInfo info, int msgCode) {
                cancelLoading();
                // Code 3 means the event is offline; any other failure code is shown as a network
                // error.
                if (msgCode == 3) {
                    showToast(R.string.reward_event_offline);
                } else {
                    showNetworkError();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a signed-in user can trigger a pull here and
        // again on login success; the throttle drops the second one.
        if (AccountManager.getAccountInfo(context).getGoogleLoginStatus()) {
            pullRewardData();
        }
    }

    @Override
    public void onClick(View v) {
        int function = Integer.valueOf(v.getTag().toString());
        // Taps that DialogUtil.isFastClick flags as too quick are ignored, so a double tap cannot
        // start two ads or two exchanges.
        if (DialogUtil.isFastClick()) {
            return;
        }
        switch (function) {
            case 1:
                //返回
                finish();
                break;
            case 2:
                //观看广告视频
                if (RewardManager.getInstance().getRewardInfo().showIcon()) {
                    if (hasNoWatchTimesLeft()) {
                        rewardService.showLimitDialog(context);//显示次数不足的提示
                    } else {
                        showRewardAd();
                    }
                } else {
                    showToast(R.string.reward_event_offline);
                }
                break;
            case 3:
                //领取奖励按钮
                if (canExchangeVip()) {
                    exchangeForVip();
                } else {
                    if (RewardManager.getInstance().getRewardInfo().showIcon()) {
                        //判断是否达到领取次数上限
                        if (isExchangeLimitReached()) {
                            rewardService.showLimitDialog(context);//显示兑换上限的提示
                        } else {
                            rewardService.showWatchAdDialog(context, new RewardManager.RewardActionCallback() {
                                @Override
                                public void onConfirm() {
                                    showRewardAd();
                                }
                            });
                        }
                    } else {
                        showToast(R.string.reward_event_offline);
                    }
                }
                break;
        }
    }

    /**
     * 判断是否达到领取次数上限
     */
    private boolean isExchangeLimitReached() {
        MaRewardResponseInfo info = rewardInfoService.getRewardInfo();
        // For example exchangeTime 3 with limitTime 3 counts as reached, so the limit dialog
        // appears instead of the watch prompt.
        return info.user.exchangeTime >= info.config.limitTime;
    }

    /**
     * 没有还可看的视频广告次数
     */
    private boolean hasNoWatchTimesLeft() {
        return rewardInfoService.getRewardInfo().user.leftWatchNum <= 0;
    }

    /**
     * 是否能兑换vip
     */
    private boolean canExchangeVip() {
        MaRewardResponseInfo info = rewardInfoService.getRewardInfo();
        // For example leftExchangeNum 5 with videoCountPreReward 5 allows an exchange, 4 does not,
        // and isLegal must also be true.
        return info.isLegal
                && info.user.leftExchangeNum >= info.config.videoCountPreReward;
    }

    //兑换为vip
    private void exchangeForVip() {
        showLoading();
        rewardService.exchangeVip(context, new RewardManager.RewardInfoCallback() {
            @Override
            public void onSuccess(MaRewardResponseInfo info) {
                // The cached account is reset so the new VIP state is read again; the page then
                // closes once the success dialog is dismissed.
                AccountManager.resetCache(context);
                cancelLoading();
                showRewardInfo(info);
                rewardService.showExchangeSuccessDialog(context, new RewardManager.RewardActionCallback() {
                    @Override
                    public void onDismiss() {
                        super.onDismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(MaRewardResponseInfo info, int msgCode) {//兑换失败
                cancelLoading();
                // Code 2 carries fresh reward info, so the counters are redrawn along with the
                // specific error.
                if (msgCode == 2) {
                    showToast(R.string.reward_get_vip_error2);
                    showRewardInfo(info);
                } else {
                    showNetworkError();
                }
            }
        });
    }

    //加载并展示广告
    private void showRewardAd() {
        if (rewardAd == null) {
            showToast(R.string.reward_failed_hint_no_fill);
            return;
        }
        Log.d(TAG, "showAd: loaded = " + rewardAd.isLoaded() + " request = " + rewardAd.isLoading());
        showLoading();
        // Clearing the old timeout restarts the ten-second window on each tap.
        handler.removeMessages(1001);
        if (rewardAd.isLoaded()) {
            rewardAd.show();
        } else {
            // 10秒超时提示无广告，期间每秒检查一次广告是否已加载
            handler.sendEmptyMessageDelayed(1001, TimeUnit.SECONDS.toMillis(10));
            handler.removeMessages(1000);
            handler.sendEmptyMessageDelayed(1000, 1000);
            // A preload still in flight is left to finish, so no second request is made for the
            // same ad.
            if (!rewardAd.isLoading()) {
                loadRewardAd();
            }
        }
    }


    /**
     * 加载激励视频广告
     */
    private void loadRewardAd() {
        rewardAd.load(context, this);
    }

    /**
     * 开始加载广告
     */
    private void startAdLoading() {
        if (rewardAd != null) {
            rewardAd.preload(context, this);
        }
    }


    private void cancelLoading() {
        Log.d(TAG, "cancelLoading: ");
        // Skips dialog work once the page is closing, when showing or dismissing a dialog would
        // act on a dying window.
        if (context == null || isFinishing()) {
            return;
        }
        DialogUtil.dismissDialog(loadingDialog);
    }

    private void showLoading() {
        showLoadingDialog(R.string.loading);
    }

    private void showLoadingDialog(final int messageId) {
        Log.d(TAG, "showLoading:    ");
        if (context == null || isFinishing()) {
            return;
        }
        // The previous dialog is dismissed before the field is replaced, so an earlier dialog is
        // never left open without a reference.
        DialogUtil.dismissDialog(loadingDialog);
        loadingDialog = loadingDialogFactory.showLoading(context, context.getString(messageId), false, () -> kotlin.Unit.INSTANCE);
        DialogUtil.showDialog(loadingDialog);
    }

    private void showNetworkError() {
        showToast(R.string.network_error_later);
    }

    private void showToast(int stringId) {
        ToastUtil.show(context, stringId);
    }

    /**
     * Load failures are not handled here; a user waiting on a tap still gets the no-fill toast
     * from the ten-second timeout.
     */
    @Override
    public void onAdLoadFailed(RewardAd.RewardAdListener rewardAdListener) {

    }

    @Override
    public void onAdShowFailed(RewardAd.RewardAdListener rewardAdListener) {

    }

    @Override
    public void onAdClicked(RewardAd.RewardAdListener rewardAdListener) {

    }

    @Override
    public void onAdOpened() {
        // The dialog goes once the ad is on screen, and the next ad starts loading while this one
        // plays.
        cancelLoading();
        startAdLoading();
    }

    @Override
    public void onAdClosed() {
        // 刷新奖励信息并预加载下一个广告
        refreshRewardInfo();
        startAdLoading();
    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onRewardEarned() {

    }

    /**
     * 刷新奖励信息
     */
    private void refreshRewardInfo() {
        // The watch is reported only when the ad closes, and the reply updates both counters on
        // success.
        rewardService.reportWatched(context, new RewardManager.RewardInfoCallback() {
            @Override
            public void onSuccess(MaRewardResponseInfo info) {
                cancelLoading();
                showRewardInfo(info);
            }

            @Override
            public void onFailure(MaRewardResponseInfo info, int msgCode) {
                cancelLoading();
                if (msgCode == 3) {
                    showToast(R.string.reward_event_offline);
                } else {
                    showNetworkError();
                }
            }
        });
    }

    private void showRewardInfo(MaRewardResponseInfo info) {
        // A null info leaves the current texts as they are.
        if (info != null) {
            // watchTimesText shows leftExchangeNum and leftTimesText shows leftWatchNum, both
            // through the same reward_times format.
            watchTimesText.setText(ResourceUtils.getStringFormatted(context, R.string.reward_times, info.user.leftExchangeNum));
            leftTimesText.setText(ResourceUtils.getStringFormatted(context, R.string.reward_times, info.user.leftWatchNum));
            // The argument order must match the placeholders in reward_regulations_content.
            regulationsText.setText(ResourceUtils.getStringFormatted(context, R.string.reward_regulations_content, info.config.videoMaxCount, info.config.vipTimeStr, info.config.videoCountPreReward, info.config.vipMaxTimeStr));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to ActivityResultHelper with its request code and data; the
        // result code is not passed on.
        ActivityResultHelper.getInstance(context).onActivityResult(requestCode, data);
    }

    @Override
    protected void onDestroy() {
        // Drops pending polls and timeouts so the handler never touches the ad or the dialog after
        // the page is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
