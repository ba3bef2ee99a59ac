/*
 * Hosts one web page in a WebView, loading the URL from the "click_url" extra with JavaScript, DOM
 * storage and a fixed desktop-style user agent. onCreate finds the views, reads the intent,
 * configures and loads the WebView, then sends a launcher request and reports a launch event. Page
 * progress drives the progress bar and the pageFinished flag. File-chooser requests from the page
 * go out through ForResultActivity and come back to onFileChooserResult, which answers the stored
 * WebView callback. Page scripts can call the JsBridge methods through the "android" object to
 * read app and device info.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;

import com.galtenor.common.main_export.R;
import com.galtenor.kxqp.ui.base.BaseFragmentActivity;
import com.galtenor.kxqp.util.ApkParser;
import com.galtenor.kxqp.util.EventReporter;
import com.galtenor.kxqp.util.LogUtil;
import com.galtenor.kxqp.util.MapBuilder;
import com.galtenor.kxqp.util.UriPathUtil;
import com.plugin.core.info.AppInfo;
import com.plugin.core.info.DeviceInfo;
import com.plugin.core.launch.Launcher;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

public class WebWhatsActivity extends BaseFragmentActivity {

    /**
     * Set to this activity in onCreate and used as the Context by JsBridge and the file chooser,
     * so it is null until onCreate runs.
     */
    protected Context activityContext;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Read from the "click_url" extra; it is both the page loaded and the source of the
     * safe-browsing allowlist entry, and it is null when the extra is absent.
     */
    private String clickUrl;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Holds the WebView's callback from onShowFileChooser until onFileChooserResult answers it
     * once, with null when nothing was picked, and then clears it.
     */
    private ValueCallback<Uri []> filePathsCallback;

    /**
     * Bound to the main looper; onDestroy drops any callbacks or messages still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    protected boolean pageFinished = false;

    /**
     * Puts the URL under "click_url", the key readIntent reads back; FLAG_ACTIVITY_NEW_TASK lets
     * callers start it from a non-activity Context such as the application context.
     */
    public static Intent newIntent(Context context, String clickUrl){
        Intent intent = new Intent(context, WebWhatsActivity.class);
        intent.putExtra("click_url", clickUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void start(Context context, String url){
        context.startActivity(newIntent(context, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_web);
        // Order matters: initViews must find webView before initWebView configures it, and
        // readIntent must set clickUrl before initWebView uses it for the allowlist and loadUrl.
        initViews();
        readIntent();
        initWebView();
        // Runs after the page load has started; it sends request code 39000 with a fixed package
        // string and uid 0, and no result is read back here.
        Launcher.getInstance().createRequest().setCode(39000).setExtras(MapBuilder.create()
                        .put("pkg", "whatsapp.com")
                        .put("uid", 0)
                        .build())
                .send(activityContext);

        // The map is built inside a supplier lambda, so EventReporter decides when to build it;
        // every value is fixed and none comes from clickUrl.
        EventReporter.report("da_launch_cloned_app_success", () ->
                new HashMap<String, Object>(){
                    {
                        put("refer", "click_icon");
                        put("zone", 0);
                        put("package_name", "whatsapp.com");
                        put("clone_name", "whatsapp.com");
                    }
                });
    }

    protected void initViews() {
        webView = findViewById(R.id.webView);
        progressBar =  findViewById(R.id.progress);
    }

    protected void readIntent() {
        Intent intent = getIntent();
        clickUrl = intent.getStringExtra("click_url");
    }

    //网页加载的视图
    protected void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //安卓4.2以前会有JavaScript注入的系统级别漏洞，所以要判断一下安卓版本在4.2以上才使用addJavascriptInterface
        if (Build.VERSION.SDK_INT > 17) {
            // Exposes JsBridge to page scripts as window.android; the check means API 18 and up,
            // where only methods marked @JavascriptInterface can be reached from JavaScript.
            webView.addJavascriptInterface(new JsBridge(), "android");
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all mixed content; the setting exists only from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Together with overview mode, the page is laid out at the width its viewport declares and
        // then zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 使能支持DOM Storage API
        webSettings.setDomStorageEnabled(true);


        // Servers see this desktop browser string instead of the WebView's default mobile one, so
        // sites that switch on user agent serve their desktop layout.
        final String customUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
        webSettings.setUserAgentString(customUserAgent);

        // 移除高危接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // 启用WebView安全机制
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            // 启用安全浏览
            webSettings.setSafeBrowsingEnabled(true);
            
            // 将目标地址加入安全浏览白名单
            String host = clickUrl != null ? Uri.parse(clickUrl).getHost() : null;
            java.util.List<String> whitelist = Collections.singletonList(host != null ? host : clickUrl);
            // The callback only logs whether the allowlist was applied; loading does not wait for
            // it.
            WebView.setSafeBrowsingWhitelist(whitelist, value -> {
                Log.d("WebWhatsActivity", "setSafeBrowsingWhitelist onReceiveValue: " + value);
            });
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides and pageFinished is set; any lower value shows the bar
                // again and updates it, so a new navigation brings it back.
                if (newProgress == 100) {
                    setPageFinished(true);
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                // Stored so onFileChooserResult can answer it later; a new request replaces any
                // callback still unanswered.
                filePathsCallback = uploadMsg;
                // Offers images only, whatever accept types fileChooserParams carries; the system
                // chooser lets the user pick which app supplies the file.
                Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                chooserIntent.setType("image/*"); // 设置选择文件的类型
                Intent intent = Intent.createChooser(chooserIntent, "File Chooser");
                // The callback in the request forwards the returned ActivityResult to
                // onFileChooserResult.
                ForResultActivity.Companion.start(activityContext, new ForResultActivity.Request(
                        intent,
                        result -> onFileChooserResult(result)
                ));
                // Returning true tells the WebView that this activity will deliver the result
                // through the stored callback.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // 分别对应 API<24 和 ≥24
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 正常加载
                Log.d("WebWhatsActivity", "shouldOverrideUrlLoading1: url = " + url);
                // Returning false here and in the other overload keeps every navigation inside
                // this WebView instead of handing it to another app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 正常加载
                Log.d("WebWhatsActivity", "shouldOverrideUrlLoading2: url = " + view.getUrl());
                return false;
            }
        });

        LogUtil.d("WebWhatsActivity", "initWebViewEm: mClickUrl = " + clickUrl);
        webView.loadUrl(clickUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // webView is null only before initViews runs; forwarding the lifecycle lets the WebView
        // pause and resume together with the activity.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer, and a null tag throws while unboxing; tag 1 steps back in
        // the page history or, when there is none, closes the screen, and other tags do nothing.
        int tag = (int) v.getTag();
        // 返回上一页或关闭页面
        if (tag == 1) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finishWithAnimation();
            }
        }
    }

    private void finishWithAnimation() {
        finish();
        // Called right after finish, so the closing screen slides out to the right and the screen
        // below gets no enter animation.
        overridePendingTransition(0, R.anim.slide_right_out);
    }

    private void onFileChooserResult(ActivityResult result) {
        Uri resultUri = null;
        // A cancelled result or one without data leaves resultUri null, so the callbacks receive
        // null and the page can ask again.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            resultUri = result.getData().getData();
        }
        String s = resultUri != null ? UriPathUtil.getPath(getApplicationContext(), resultUri) : null;
        if (resultUri != null) {
            String filePathFromUri = s;
            Uri filePath = filePathFromUri != null ? Uri.fromFile(new File(filePathFromUri)) : resultUri;
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(filePath);
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(new Uri[]{filePath});
            }
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(null);
            }
        }

        // Cleared so a later result cannot answer the same callbacks twice.
        filePathCallback = null;
        filePathsCallback = null;
    }

    public void setPageFinished(boolean pageFinished) {
        this.pageFinished = pageFinished;
    }

    /**
     * Page scripts call these as android.getModel() and so on; the WebView runs them on its own
     * background thread rather than the main thread, and each only reads app or device info.
     */
    public class JsBridge {
        @JavascriptInterface
        public String getApkName() {
            // The value held in version is the app name for this package; when it is null or
            // empty, the da_app_name string resource is returned instead.
            String version = ApkParser.getAppName(activityContext, activityContext.getPackageName());
            if (TextUtils.isEmpty(version)) {
                return activityContext.getString(R.string.da_app_name);
            }
            return version;
        }

        @JavascriptInterface
        public int getVersionCode() {
            return AppInfo.getVersionCode(activityContext);
        }

        @JavascriptInterface
        public String getVersionName() {
            return AppInfo.getVersionName(activityContext);
        }

        @JavascriptInterface
        public int getTargetVersion() {
            return AppInfo.getTargetSdkVersion(activityContext);
        }

        @JavascriptInterface
        public int getApiLevel() {
            return DeviceInfo.getApiLevel();
        }

        @JavascriptInterface
        public int getMainCh() {
            return AppInfo.getMainChannel(activityContext);
        }

        @JavascriptInterface
        public int getSubCh() {
            return AppInfo.getSubChannel(activityContext);
        }

        @JavascriptInterface
        public String getBrand() {
            return DeviceInfo.getBrand();
        }

        @JavascriptInterface
        public String getManufacturer() {
            return DeviceInfo.getManufacturer();
        }

        @JavascriptInterface
        public String getModel() {
            return DeviceInfo.getModel();
        }
    }
}
