/*
 * Shows a subscription purchase page. It loads the SKU price config, fetching it remotely when
 * none is stored, then queries SKU details through BillingManager. The details fill the annual,
 * monthly and quarterly price rows, or a single free-trial notice when the page was opened with
 * "from" set to "free_trial". Row clicks move the radio selection, and the action button starts
 * either the free-trial eligibility check or launchBilling with a sku-type code. After a purchase,
 * MSG_BILLING_DONE goes to the main-thread handler, which opens the requested target activity and
 * finishes. Failed price queries retry twice, then fall back to prices cached by earlier
 * successful queries.
 */
package com.galtenor.kxqp.ui;

import util.ClickGuard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galtenor.kxqp.pay.BillingCallback;
import com.galtenor.kxqp.pay.BillingManager;
import com.galtenor.kxqp.pay.BillingUtil;
import com.galtenor.kxqp.pay.SkuManager;
import com.galtenor.lib.res.R;
import com.app.multi.common.ChannelUtil;
import com.app.multi.common.ThreadPool;
import com.app.multi.common.vip.FreeTrialChecker;
import com.app.multi.common.vip.StringProvider;
import com.app.multi.common.vip.SkuConfigStore;
import com.app.multi.common.CommonDialog;
import com.app.multi.common.ToastUtil;
import com.app.multi.common.ProgressHelper;
import com.app.multi.common.StatReporter;
import com.app.multi.common.EventTracker;
import com.app.multi.common.DialogUtil;
import com.app.multi.common.PageStat;
import com.app.multi.common.SpUtil;
import com.app.multi.common.log.LogUtil;
import com.app.multi.common.res.ResourceUtil;
import com.app.multi.ConfigFetcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements the permission callback, but only request code 1 and the contacts permission get any
 * handling; click handling is shared by every view that carries a string tag.
 */
public class PayNavActivity extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "PayNavActivity";
    /**
     * The only message code the handler acts on. It is removed before being sent, so at most one
     * is queued at a time.
     */
    private static final int MSG_BILLING_DONE = 1;

    private Context context;
    private ProgressHelper progressHelper;
    private String packageName;
    private TextView freePayNotice;
    private String appName;
    private Dialog priceLoadingDialog;
    private View payInfoLayout;
    private TextView annualPrice;
    private TextView monthlyPrice;
    private TextView quarterlyPrice;
    private View quarterPriceRow;
    private Dialog queryFailDialog;
    /**
     * Start time of the latest fetchPrices run; fetchPrices ignores another call within 500 ms of
     * it.
     */
    private long lastQueryTime;
    private RadioButton annualRadioButton;
    private RadioButton monthlyRadioButton;
    private RadioButton quarterlyRadioButton;
    /** 记录从启动页面的哪个地方进来的 */
    int entranceNum;

    /**
     * 用于判断跳转的activity
     */
    private String targetActivity = null;
    /**
     * Shared SkuManager instance. fetchPrices stores the price config in it and successful queries
     * store the SKU details in it; startPay and launchBilling later read SKU ids and details back
     * from it.
     */
    private SkuManager skuManager;

    /**
     * Start time of the latest billing launch, used for launchBilling's 2-second debounce.
     */
    private long lastLaunchTime = 0;
    /**
     * Counts retries after failed detail queries, from 0 up to 2, and is reset to 0 on success. A
     * value of 2 means retries are used up, which onResume checks.
     */
    private int queryRetryCount = 0;

    /** 支付页面的来源, free_trial:免费试用 */
    private String fromSource;

    /**
     * Created on the main thread while the activity is built, so its messages and posted runnables
     * run on the main thread and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BILLING_DONE) {
                Log.d(TAG, "MSG_BILLING_DONE: ");
                // The intent extra is read again here and takes precedence; the field copy taken
                // in onCreate is only the fallback.
                String targetCl = getIntent().getStringExtra("targetActivity");
                if(targetCl == null){
                    targetCl = targetActivity;
                }
                if (targetCl != null) {
                    try {
                        // The result is set before the target starts, so a caller that started
                        // this page for a result sees RESULT_FIRST_USER after the finish below.
                        setResult(Activity.RESULT_FIRST_USER);
                        Intent intent = new Intent();
                        intent.setComponent(new
                                ComponentName(context.getPackageName(), targetCl));
                        // entranceNum comes from the "entrance" extra read in onResume (-1 when
                        // absent); only values 3 and 4 add forwarding extras to the target intent.
                        if(entranceNum == 3) {
                            intent.putExtra("targetActivity", "com.brabezo.u4t.epr54wtc.rth06ti28nhho");
                        }
                        if(entranceNum == 4) {
                            intent.putExtra("targetActivity", "com.brabezo.u4t.epr54wtc.rlj96bc98lyee");
                            intent.putExtra("from", 1);
                        }
                        intent.setPackage(context.getPackageName());
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                // Runs whether or not a target existed or startActivity threw, so a completed
                // purchase always closes this page.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because the anonymous callbacks below need an activity context.
        context = this;
        packageName = this.getPackageName();
        setContentView(R.layout.pay_nav_activity);
        //获取目标Activity的名字
        if (getIntent() != null) {
            targetActivity = getIntent().getStringExtra("targetActivity");
            fromSource = getIntent().getStringExtra("from");
        }
        skuManager = SkuManager.getInstance();
        progressHelper = ProgressHelper.getInstance();
        initViews();
        // With no stored config, the remote fetch must finish first, so fetchPrices starts the
        // query once the config is set. Otherwise the query starts at once with the loading
        // dialog.
        if (TextUtils.isEmpty(SkuConfigStore.getConfig(context))) {
            fetchPrices();
        } else {
            querySkuDetails(false);
        }
    }

    /**
     * 从远程获取价格信息
     */
    private void fetchPrices() {
        // The absolute difference makes a clock set backwards count the same as a forward gap.
        // Example: last run at 1000 ms and a call at 1300 ms gives 300 < 500, so the call is
        // dropped.
        if(Math.abs(System.currentTimeMillis()-lastQueryTime)<500){
            return;
        }
        lastQueryTime = System.currentTimeMillis();
        // The remote fetch runs on a pool thread; the follow-up query is posted to the handler so
        // it shows its dialog and touches views on the main thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String priceInfo = ConfigFetcher.getInstance().fetch(true, context);
                skuManager.setConfig(priceInfo);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        querySkuDetails(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page id 2 is paired with the same id in onPause.
        PageStat.onPageResume(2);

        Intent intent = getIntent();
        // Read on every resume, not once in onCreate, so entranceNum is set before any later
        // purchase completes.
        entranceNum = intent.getIntExtra("entrance", -1);
        Log.d(TAG, "enterNum = " + entranceNum);

        // Once both retries are spent, each return to this page triggers one more query after 1 s.
        // It runs with hideLoading true, so no loading dialog appears, and a further failure shows
        // no error dialog.
        if (queryRetryCount == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    querySkuDetails(true);
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageStat.onPagePause(context, 2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        // Every view is looked up by resource name through ResourceUtil, and each clickable view
        // gets a string tag that onClick uses to decide what to do.
        ImageView back = (ImageView) findViewById(ResourceUtil.getId(context, "pay_nav_back"));
        back.setImageResource(ResourceUtil.getDrawableId(context, "button_back_normal"));
        back.setOnClickListener(this);
        back.setTag("payNavBack");
        Button nextStepBtn = (Button) findViewById(ResourceUtil.getId(context, "pay_now_btn"));
        nextStepBtn.setOnClickListener(this);
        nextStepBtn.setTag("upgradeVip");
        ImageView play = (ImageView) findViewById(ResourceUtil.getId(context, "anim_img"));
        play.setImageResource(ResourceUtil.getDrawableId(context, "priceoff"));
        annualRadioButton = (RadioButton) findViewById(ResourceUtil.getId(context, "pay_nav_rb1"));
        monthlyRadioButton = (RadioButton) findViewById(ResourceUtil.getId(context, "pay_nav_rb2"));
        quarterlyRadioButton = (RadioButton) findViewById(ResourceUtil.getId(context, "pay_nav_rb3"));
        int resid = ResourceUtil.getDrawableId(context, "radiobt_selector");
        annualRadioButton.setButtonDrawable(resid);
        monthlyRadioButton.setButtonDrawable(resid);
        quarterlyRadioButton.setButtonDrawable(resid);
        // Annual is preselected. The radio buttons themselves are not clickable, so the selection
        // changes only through the row clicks in onClick, which uncheck the other two by hand.
        annualRadioButton.setChecked(true);
        monthlyRadioButton.setClickable(false);
        annualRadioButton.setClickable(false);
        quarterlyRadioButton.setClickable(false);
        View payYearRL = findViewById(ResourceUtil.getId(context, "pay_price_rl1"));
        View payMonthRL = findViewById(ResourceUtil.getId(context, "pay_price_rl2"));
        quarterPriceRow = findViewById(ResourceUtil.getId(context, "pay_price_rl3"));
        payYearRL.setOnClickListener(this);
        payYearRL.setTag("pay_year_tv");
        payMonthRL.setOnClickListener(this);
        payMonthRL.setTag("pay_month_tv");
        quarterPriceRow.setOnClickListener(this);
        quarterPriceRow.setTag("pay_quarter_tv");
        // Stays hidden until a query returns quarterly SKU details or a cached quarter price is
        // restored.
        quarterPriceRow.setVisibility(View.GONE);

        annualPrice = (TextView) findViewById(ResourceUtil.getId(context, "annual_price"));
        // Each price line shows a placeholder amount until real or cached prices replace it.
        annualPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_year_price"),
                "USD$*.**"));
        monthlyPrice = (TextView) findViewById(ResourceUtil.getId(context, "monthly_price"));
        monthlyPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_month_price"),
                "USD$*.**"));
        quarterlyPrice = (TextView) findViewById(ResourceUtil.getId(context, "quarterly_price"));
        quarterlyPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_quarter_price"),
                "USD$*.**"));

        View freePayNoticeLayout = findViewById(ResourceUtil.getId(context, "ll_free_pay_notice1"));
        freePayNotice = (TextView) findViewById(ResourceUtil.getId(context, "tv_free_pay_notice1"));
        View normalPayLayout = findViewById(ResourceUtil.getId(context, "rl_normal_pay"));

        appName = ResourceUtil.getString(context, "app_name");
        // isFreeTrial depends on fromSource, so initViews must run after onCreate reads the "from"
        // extra. Free-trial mode swaps the price rows for one notice and changes the button text.
        if (isFreeTrial()) {
            // 免费试用
            freePayNoticeLayout.setVisibility(View.VISIBLE);
            normalPayLayout.setVisibility(View.GONE);
            nextStepBtn.setText(ResourceUtil.getStringId(context, "btn_text_free_pay_now"));
            freePayNotice.setText(String.format(ResourceUtil.getString(context, "free_pay_notice1"), appName, "USD$*.**"));
        } else {
            freePayNoticeLayout.setVisibility(View.GONE);
            normalPayLayout.setVisibility(View.VISIBLE);
            nextStepBtn.setText(ResourceUtil.getStringId(context, "pay_nav_nextstep"));
        }
        TextView payNotice1 = (TextView) findViewById(ResourceUtil.getId(context, "tv_pay_notice1"));
        payNotice1.setText(String.format(ResourceUtil.getString(context, "pay_notice1")
                , appName));
        payInfoLayout = findViewById(ResourceUtil.getId(context, "pay_nav_info_ll"));
        // Hidden until a successful query or a restore of cached prices makes it visible.
        payInfoLayout.setVisibility(View.GONE);
    }

    /**
     * 响应点击事件
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view tag set in initViews. The action button's tag "upgradeVip"
        // matches no named branch and reaches the final else.
        String tag = (String) v.getTag();
        // Back returns to the target only when it is one of the two named activities; any other
        // target, or none, simply finishes this page.
        if ("payNavBack".equals(tag)) {
            String target = getIntent().getStringExtra("targetActivity");
            if(target == null){
                target = targetActivity;
            }
            if ("com.galtenor.kxqp.ui.StartActivity".equals(target)
                    || "com.brabezo.u4t.epr54wtc.MainActivity".equals(target)) {
                try {
                    // Recorded before the target starts so the nav page counts as shown even if
                    // the launch fails.
                    markNavShown();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), target));
                    intent.setPackage(context.getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
        } else if ("pay_year_tv".endsWith(tag)) {
            // Selecting the annual row checks its radio, unchecks the other two and reports the
            // click with vip type 4; the month and quarter rows below do the same with types 3 and
            // 6.
            annualRadioButton.setChecked(true);
            quarterlyRadioButton.setChecked(false);
            monthlyRadioButton.setChecked(false);
            //开发者埋点
            String event = "点击年费订阅";
            int vipType = 4;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .build().report(context);
        } else if ("pay_month_tv".equals(tag)) {
            monthlyRadioButton.setChecked(true);
            quarterlyRadioButton.setChecked(false);
            annualRadioButton.setChecked(false);
            //开发者埋点
            String event = "点击月费订阅";
            int vipType = 3;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .build().report(context);
        } else if ("pay_quarter_tv".equals(tag)) {
            monthlyRadioButton.setChecked(false);
            annualRadioButton.setChecked(false);
            quarterlyRadioButton.setChecked(true);
            //开发者埋点
            String event = "点击季费订阅";
            int vipType = 6;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .build().report(context);
        } else if (ClickGuard.canClick()) {
            if (isFreeTrial()) {
                startFreeTrial();
            } else {
                startPay();
            }
        }
    }

    /**
     * 跳转到支付页面
     */
    private void startPay() {
        Log.d(TAG, "toPay: ");
        // Both the monthly and yearly SKU ids must be non-empty; an empty id means the config has
        // not loaded, so a network hint is shown. The quarterly id is not checked here.
        String monthSkuId = skuManager.getMonthlySku();
        String yearSkuId = skuManager.getYearlySku();
        if (TextUtils.isEmpty(monthSkuId) || TextUtils.isEmpty(yearSkuId)) {
            Toast.makeText(context,
                    ResourceUtil.getString(context, "check_network"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The checked radio picks the sku-type code for launchBilling. The stat event is reported
        // even when launchBilling returns early because of its debounce or a missing Play services
        // package.
        if (annualRadioButton.isChecked()) {
            launchBilling(10002);
            //开发者埋点
            String event = "年费订阅-点击现在升级VIP";
            int vipType = 4;
            int subActionExpression = 4;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(subActionExpression)
                    .build().report(context);
        } else if (monthlyRadioButton.isChecked()) {
            launchBilling(10001);
            //开发者埋点
            String event = "月费订阅-点击现在升级VIP";
            int vipType = 3;
            int subActionExpression = 4;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(subActionExpression)
                    .build().report(context);
        } else if (quarterlyRadioButton.isChecked()) {
            launchBilling(10004);
            //开发者埋点
            String event = "季费订阅-点击现在升级VIP";
            int vipType = 6;
            int subActionExpression = 4;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(subActionExpression)
                    .build().report(context);
        }
        Map<String, Object> params = new HashMap<>();
        // Derived from the radios in priority order: annual if checked, else monthly if checked,
        // otherwise quarterly.
        params.put("pay_type", annualRadioButton.isChecked() ? "annual" : monthlyRadioButton.isChecked() ? "monthly" : "quarterly");
        EventTracker.trackEvent(context, "click_get_vip_now", params);
    }

    /**
     * 在SP中保存一个标志位，显示过了导航界面
     */
    private void markNavShown() {
        // The flag is written only when it is not set yet; MODE_MULTI_PROCESS asks other processes
        // to see the same preferences file.
        SharedPreferences sp = getSharedPreferences("hello", Context.MODE_MULTI_PROCESS);
        boolean isNavShown = sp.getBoolean("pronav", false);
        if (!isNavShown) {
            sp.edit().putBoolean("pronav",  true).apply();
        }
    }

    /**
     * 查询订阅详情
     */
    private void querySkuDetails(boolean hideLoading) {
        // hideLoading true suppresses both the loading dialog and the final error dialog; the
        // onResume retry uses it so that retry stays silent.
        Log.d(TAG, "querySkuList: ");
        // A dialog that is already showing is reused, so repeated retries do not stack dialogs.
        // Cancelling it finishes the page.
        if (!hideLoading &&
                (priceLoadingDialog == null || !priceLoadingDialog.isShowing())) {
            priceLoadingDialog = progressHelper.showDialog(context,
                    ResourceUtil.getString(context, "price_drawing"),
                    false, new ProgressHelper.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            DialogUtil.dismiss(priceLoadingDialog);
                            finish();
                        }
                    });
        }
        BillingManager.getInstance().querySkuDetails(skuManager.getSkuIds(), new BillingCallback<Void>() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                int code = result.getResponseCode();
                Log.d(TAG, "onSkuDetailsResponse: " + BillingUtil.describe(result));
                // The callback may arrive after the page has started finishing; its views are then
                // not touched.
                if (isFinishing()) {
                    return;
                }
                if (BillingUtil.isSuccess(code)) {
                    DialogUtil.dismiss(priceLoadingDialog);
                    payInfoLayout.setVisibility(View.VISIBLE);
                    queryRetryCount = 0;
                    // Stored in the shared SkuManager so launchBilling's detail getters can find
                    // the matching SkuDetails later.
                    SkuManager.getInstance().setSkuDetails(details);
                    // Free-trial mode updates only the notice. Normal mode updates each plan
                    // found, and each formatted price is saved to "pay_config" so
                    // restoreCachedPrices can use it after later failures.
                    if (isFreeTrial()) {
                        SkuDetails freeDetails = skuManager.findFreeTrial(details);
                        if (freeDetails != null) {
                            String priceText = SkuManager.formatPrice(freeDetails);
                            SpUtil.putString(context, "pay_config", "price_free", priceText);
                            freePayNotice.setText(String.format(ResourceUtil.getString(context, "free_pay_notice1"),
                                    appName, priceText));
                        }
                    } else {
                        SkuDetails monthDetails = skuManager.findMonthly(details);
                        if (monthDetails != null) {
                            String priceText = SkuManager.formatPrice(monthDetails);
                            SpUtil.putString(context, "pay_config", "price_month", priceText);
                            monthlyPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_month_price"),
                                    priceText));
                        }
                        SkuDetails yearDetails = skuManager.findYearly(details);
                        if (yearDetails != null) {
                            String priceText = SkuManager.formatPrice(yearDetails);
                            SpUtil.putString(context, "pay_config", "price_year", priceText);
                            annualPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_year_price"), priceText));
                        }
                        SkuDetails quarterDetails = skuManager.findQuarterly(details);
                        if (quarterDetails != null) {
                            String priceText = SkuManager.formatPrice(quarterDetails);
                            SpUtil.putString(context, "pay_config", "price_quarter", priceText);
                            quarterlyPrice.setText(String.format(ResourceUtil.getString(context, "pay_nav_quarter_price"), priceText));
                            // The quarter row is shown only when quarterly details come back, and
                            // is hidden again otherwise.
                            quarterPriceRow.setVisibility(View.VISIBLE);
                        } else {
                            quarterPriceRow.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The retry counter goes 0 to 1 to 2, so there are up to three attempts spaced
                    // 1 s apart before the fallback; each retry keeps the caller's hideLoading.
                    if (queryRetryCount < 2) {
                        queryRetryCount++;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                querySkuDetails(hideLoading);
                            }
                        }, TimeUnit.SECONDS.toMillis(1));
                    } else {
                        DialogUtil.dismiss(priceLoadingDialog);
                        // The error dialog appears only when no cached price could be restored and
                        // loading was not hidden.
                        if (!restoreCachedPrices() && !hideLoading) {
                            showQueryFailDialog(code);
                        }
                    }
                }
            }
        });
    }

    /**
     * Dismisses any earlier error dialog first so only one is on screen. Response code 3 gets the
     * payment-setup hint and every other code gets the network hint; both dialog buttons only
     * dismiss it.
     */
    private void showQueryFailDialog(int code) {
        if (queryFailDialog != null) {
            DialogUtil.dismiss(queryFailDialog);
        }
        String hintMessage;
        if (code == 3) {
            hintMessage = ResourceUtil.getString(context, "query_sku_fail_hint_check_payment");
        } else {
            hintMessage = ResourceUtil.getString(context, "query_sku_fail_hint_check_network");
        }
        queryFailDialog = new CommonDialog.Builder()
                .setTitle(ResourceUtil.getString(context, "hint"))
                .setMessage(hintMessage)
                .setSingleButton(true)
                .setButtonText(ResourceUtil.getString(context, "query_sku_fail_hint_check_btn_i_know"))
                .setListener(new CommonDialog.OnButtonClickListener() {
                    @Override
                    public void onLeftClick(Dialog dialog) {
                        DialogUtil.dismiss(dialog);
                    }

                    @Override
                    public void onRightClick(Dialog dialog) {
                        DialogUtil.dismiss(dialog);
                    }
                })
                .create(context);
        // The dialog is shown only if the builder returned one.
        if (queryFailDialog != null) {
            queryFailDialog.setCancelable(true);
            DialogUtil.show(queryFailDialog);
        }
    }

    /**
     * 使用缓存的价格
     *
     * @return 是否有缓存的价格
     */
    private boolean restoreCachedPrices() {
        // Returns true when at least one cached price was applied. Free-trial mode uses only
        // "price_free". Normal mode applies each of the three keys on its own. Example: month
        // cached and year empty returns true, and the year row keeps its placeholder.
        if (isFreeTrial()) {
            String freePrice = SpUtil.getString(
                    context, "pay_config", "price_free", "");
            if (!TextUtils.isEmpty(freePrice)) {
                freePayNotice.setText(String.format(ResourceUtil.getString(context, "free_pay_notice1"), appName,
                        freePrice));
                payInfoLayout.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        } else {
            boolean loadCachedPrice = false;
            // This local String shadows the monthlyPrice TextView field, which is why the field is
            // reached through this.monthlyPrice below.
            String monthlyPrice =
                    SpUtil.getString(context, "pay_config", "price_month", "");
            if (!TextUtils.isEmpty(monthlyPrice)) {
                this.monthlyPrice.setText(String.format(ResourceUtil.getString(this.context,
                        "pay_nav_month_price"), monthlyPrice));
                loadCachedPrice = true;
            }
            String yearPrice =
                    SpUtil.getString(context, "pay_config", "price_year", "");
            if (!TextUtils.isEmpty(yearPrice)) {
                annualPrice.setText(String.format(ResourceUtil.getString(this.context,
                        "pay_nav_year_price"), yearPrice));
                loadCachedPrice = true;
            }
            String quarterPrice =
                    SpUtil.getString(context, "pay_config", "price_quarter", "");
            if (!TextUtils.isEmpty(quarterPrice)) {
                quarterlyPrice.setText(String.format(ResourceUtil.getString(this.context,
                        "pay_nav_quarter_price"), quarterPrice));
                loadCachedPrice = true;
                // The quarter row is made visible only when a quarter price is cached; otherwise
                // it keeps whatever visibility it had.
                quarterPriceRow.setVisibility(View.VISIBLE);
            }
            if (loadCachedPrice) {
                payInfoLayout.setVisibility(View.VISIBLE);
            }
            return loadCachedPrice;
        }
    }

    /**
     * 发起支付
     *
     * @param skuType 10001:月费, 10002:年费, 10003:免费试用, 10004:季费
     */
    private void launchBilling(int skuType) {
        // Called from startPay with 10001, 10002 or 10004 and from startFreeTrial with 10003.
        Log.d(TAG, "launchBilling: ");
        // 2-second debounce. Example: a launch at 10 000 ms followed by a call at 11 500 ms gives
        // 1500 < 2000, so the second call returns without billing.
        if(Math.abs(System.currentTimeMillis() - lastLaunchTime) < 2000){
            return;
        }
        lastLaunchTime = System.currentTimeMillis();
        boolean vendingNotFounded;
        // Checks that the Google Play services package is installed; getPackageInfo throws when it
        // is absent, and the catch treats that as unavailable.
        try {
            PackageInfo playServiceInfo = this.context.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            Log.d(TAG, "launchBilling: packageInfo = " + playServiceInfo);
            vendingNotFounded = playServiceInfo == null;
        } catch (Exception e) {
            vendingNotFounded = true;
        }
        if (vendingNotFounded) {
            int id = context.getResources().getIdentifier("billing_unavailable",
                    "string", packageName);
            Toast.makeText(context, this.context.getResources().getString(id), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Any code other than 10001, 10002 and 10004 falls through to the free-trial details,
        // which covers 10003.
        SkuDetails skuDetails;
        if (skuType == 10001) {
            skuDetails = skuManager.getMonthlyDetails();
        } else if (skuType == 10002) {
            skuDetails = skuManager.getYearlyDetails();
        } else if (skuType == 10004) {
            skuDetails = skuManager.getQuarterlyDetails();
        } else {
            skuDetails = skuManager.getFreeTrialDetails();
        }
        LogUtil.debug(TAG, "launchBilling: skuDetails = " + skuDetails);
        // Null details means no successful query has yet produced details for that plan, so
        // billing cannot start.
        if (skuDetails == null) {
            Toast.makeText(this.context,
                    ResourceUtil.getString(this.context, "launch_billing_fail_hint"),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Final copy so the callback can compare the purchased SKU and report its price.
            final SkuDetails skuDetails1 = skuDetails;
            BillingManager.getInstance().launchBillingFlow(this, skuDetails, new BillingCallback<BillingResult>() {
                @Override
                public void onPayFinish(@NonNull BillingResult result, Purchase purchase) {
                    Log.d(TAG, "onPayFinish:");
                    LogUtil.debug(TAG, "onPayFinish: purchase = " + purchase);
                    // Set on every finish, whether or not a purchase was made.
                    SpUtil.putInt(context, "free_vip_sp", "user_no_use", 100);
                    // 支付失败
                    if (purchase == null) {
                        if (result.getResponseCode() == 4) {
                            querySkuDetails(false);
                        }
                        reportSkuClick(skuDetails1);
                        return;
                    }
                    // Success stats are reported only when the purchased SKU matches the one
                    // launched. reportPurchase, the done message and the broadcast below run for
                    // any non-null purchase.
                    if (TextUtils.equals(purchase.getSku(), skuDetails1.getSku())) {
                        //统计支付成功
                        if (skuType == 10001) {
                            String event = "月费";
                            int vipType = 1;
                            int payStatus = 1;

                            StatReporter.getInstance().newEvent()
                                    .setEvent(event)
                                    .setEventId(96000)
                                    .setChannel(ChannelUtil.getChannel())
                                    .setVipType(vipType)
                                    .setAction(payStatus)
                                    .build().report(context);
                        } else if (skuType == 10002) {
                            String event = "年费";
                            int vipType = 2;
                            int payStatus = 1;

                            //开发者埋点
                            StatReporter.getInstance().newEvent()
                                    .setEvent(event)
                                    .setEventId(96000)
                                    .setChannel(ChannelUtil.getChannel())
                                    .setVipType(vipType)
                                    .setAction(payStatus)
                                    .build().report(context);

                        } else if (skuType == 10004) {
                            String event = "季费";
                            int vipType = 5;
                            int payStatus = 1;
                            StatReporter.getInstance().newEvent()
                                    .setEvent(event)
                                    .setEventId(96000)
                                    .setChannel(ChannelUtil.getChannel())
                                    .setVipType(vipType)
                                    .setAction(payStatus)
                                    .build().report(context);
                        } else {
                            SpUtil.putInt(context, "free_vip_sp", "user_no_use", 100);
                        }

                        // 上报支付成功事件
                        Map<String, Object> params = new HashMap<>();
                        params.put("sku", skuDetails1.getSku());
                        // Converts micros to units; for example 4 990 000 micros becomes 4.99.
                        params.put("af_revenue", skuDetails1.getPriceAmountMicros()*1.0/1000000);
                        params.put("af_currency", skuDetails1.getPriceCurrencyCode());
                        params.put("orderInfo", purchase.e());
                        EventTracker.trackEvent(context, "pay_success", params);
                    }
                    reportPurchase(purchase);
                    // Clearing a queued done message first keeps a single MSG_BILLING_DONE, so the
                    // target opens once and the page finishes once.
                    handler.removeMessages(MSG_BILLING_DONE);
                    Message msg = handler.obtainMessage(MSG_BILLING_DONE);
                    handler.sendMessage(msg);
                    // The action is the package name plus ".action.update.vip"; receivers
                    // listening for it can refresh VIP state.
                    Intent intent = new Intent(getPackageName() + ".action.update.vip");
                    sendBroadcast(intent);
                }

                @Override
                public void onServiceError(@NonNull BillingResult result) {
                    // Posted to the handler so the toast is shown on the main thread whatever
                    // thread delivers the error.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, ResourceUtil.getString(context, "check_network"),
                                    Toast.LENGTH_SHORT).show();

                        }
                    });

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same target rule as the back button. This launch sets no
        // NEW_TASK flag or package on the intent. The event still goes on to super after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String target = getIntent().getStringExtra("targetActivity");
            if(target == null){
                target = targetActivity;
            }
            if ("com.galtenor.kxqp.ui.StartActivity".equals(target)
                    || "com.brabezo.u4t.epr54wtc.MainActivity".equals(target)) {
                try {
                    markNavShown();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), target));
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and only the contacts permission within it. A denial, or
        // a results array too short to hold index i, shows the permission hint if one is
        // configured. The loop stops after the first match.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (TextUtils.equals(permissions[i], Manifest.permission.READ_CONTACTS)) {
                    if (grantResults.length >= (i + 1) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        String message = StringProvider.getString(context, "permission_string");
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        }
    }

    //统计点击购买
    public void reportSkuClick(SkuDetails details) {
        // Matches the SKU against the monthly, yearly and quarterly ids in that order and reports
        // the one matched with action 2; an unmatched SKU reports nothing.
        if (details == null) return;
        if (details.getSku().equals(skuManager.getMonthlySku())) {
            String event = "月费";
            int vipType = 1;
            int payStatus = 2;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .build().report(context);
        } else if (details.getSku().equals(skuManager.getYearlySku())) {
            String event = "年费";
            int vipType = 2;
            int payStatus = 2;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .build().report(context);
        } else if (details.getSku().equals(skuManager.getQuarterlySku())) {
            String event = "季费";
            int vipType = 5;
            int payStatus = 2;
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .build().report(context);
        }

    }

    //统计首次打开应用到首次支付的时间
    public void reportPurchase(Purchase purchase) {
        // Reports, once per plan, the milliseconds from the stored first-launch time to this
        // purchase. Each plan's flag defaults to true and is cleared before its report. Example:
        // first_in_time 1 000 000 and now 4 600 000 sends "3600000".
        long first_in_time = SpUtil.getLong(context,
                "statistic_flag", "first_in_time", 0L);
        // Zero means no first-launch time was ever recorded, so there is nothing to measure from.
        if (first_in_time == 0) return;
        if (purchase == null) return;
        if (skuManager.getMonthlySku().equals(purchase.getSku()) &&
                SpUtil.getBoolean(context, "statistic_flag",
                        "first_pay_month", true)) {
            SpUtil.putBoolean(context, "statistic_flag",
                    "first_pay_month", false);
            String event = "月费";
            int vipType = 1;
            int payStatus = 3;

            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .setValue(System.currentTimeMillis() - first_in_time + "")
                    .report(context);
        } else if (skuManager.getYearlySku().equals(purchase.getSku()) &&
                SpUtil.getBoolean(context, "statistic_flag",
                        "first_pay_year", true)) {
            SpUtil.putBoolean(context, "statistic_flag",
                    "first_pay_year", false);
            String event = "年费";
            int vipType = 2;
            int payStatus = 3;

            //开发者埋点
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .setValue(System.currentTimeMillis() - first_in_time + "")
                    .report(context);
        } else if (skuManager.getQuarterlySku().equals(purchase.getSku()) &&
                SpUtil.getBoolean(context, "statistic_flag",
                        "first_pay_quarter", true)) {
            SpUtil.putBoolean(context, "statistic_flag",
                    "first_pay_quarter", false);
            String event = "季费";
            int vipType = 5;
            int payStatus = 3;
            //开发者埋点
            StatReporter.getInstance().newEvent()
                    .setEvent(event)
                    .setEventId(96000)
                    .setChannel(ChannelUtil.getChannel())
                    .setVipType(vipType)
                    .setAction(payStatus)
                    .setValue(System.currentTimeMillis() - first_in_time + "")
                    .report(context);
        }

    }

    /**
     * Sets only "from"; the success handler finds no targetActivity in such an intent and just
     * finishes the page.
     */
    public static Intent createIntent(Context context, String from) {
        Intent intent = new Intent(context, PayNavActivity.class);
        intent.putExtra("from", from);
        return intent;
    }

    public static Intent createDefaultIntent(Context context) {
        // Opens the page in free-trial mode, since isFreeTrial compares against this same
        // "free_trial" value.
        return createIntent(context, "free_trial");
    }

    private boolean isFreeTrial() {
        // False until onCreate reads fromSource, and false whenever the "from" extra is missing.
        return "free_trial".equals(fromSource);
    }

    /**
     * Shows a progress dialog while FreeTrialChecker decides, and dismisses it on both the result
     * and the error path. Status 1 launches free-trial billing with code 10003. Status 2 sets the
     * "user_no_use" flag before showing the checker's result, and any other status only shows the
     * result.
     */
    private void startFreeTrial() {
        int id = context.getResources().getIdentifier("free_trial_progress", "string", context.getPackageName());
        ProgressHelper.getInstance().showProgress(context, context.getString(id));
        FreeTrialChecker.getInstance().check(context, new FreeTrialChecker.Callback() {
            @Override
            public void onResult(int payStatus) {
                ProgressHelper.getInstance().dismiss();
                if (payStatus == 1) {
                    // 发起免费试用订阅
                    launchBilling(10003);
                } else if (payStatus == 2) {
                    SpUtil.putInt(context, "free_vip_sp", "user_no_use", 100);
                    FreeTrialChecker.getInstance().showResult(context, payStatus);
                } else {
                    FreeTrialChecker.getInstance().showResult(context, payStatus);
                }
            }

            @Override
            public void onError() {
                ProgressHelper.getInstance().dismiss();
                // The error text is looked up by resource name in the app's own package and shown
                // as a toast.
                int id = context.getResources().getIdentifier("network_error", "string", context.getPackageName());
                ToastUtil.show(context, context.getString(id));
            }
        });
    }
}
