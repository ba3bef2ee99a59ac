/*
 * Shows a three-page swipe guide whose pictures slide and fade as the user drags between pages.
 * onCreate finds views and drawables by resource name, installs SwipePageListener, starts a
 * service flagged with guide_page and loads the explore button's entry animation. It stops right
 * after setting the layout once the "nav" preference is true. onWindowFocusChanged later registers
 * the per-view page animations once, using measured view widths and the screen width, then posts
 * message 0 to NavHandler. The explore button's FirstStartClickListener sets "nav" and finishes
 * the activity.
 */
package com.galtenor.kxqp.swipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.util.ImageLoader;
import com.galtenor.kxqp.swipe.resource.ResourceHelper;
import com.nightonke.wowoviewpager.Eases.EaseType;
import com.nightonke.wowoviewpager.ViewAnimation;
import com.nightonke.wowoviewpager.WoWoAlphaAnimation;
import com.nightonke.wowoviewpager.WoWoTranslationAnimation;
import com.nightonke.wowoviewpager.WoWoViewPager;
import com.nightonke.wowoviewpager.WoWoViewPagerAdapter;

public class NavActivity2 extends FragmentActivity {
    ImageView flowerView;
    ImageView surfBoardView;
    ImageView lifeAccountView;
    ImageView cupConchView;
    ImageView deviceView;
    long pageDuration = 350;
    Context context;
    /**
     * Opened from the "hello" file in onCreate; FirstStartClickListener writes the "nav" flag
     * through it.
     */
    SharedPreferences prefs;
    /**
     * Stays null when onCreate returns early or the layout has no "wowo" view, which is why
     * onWindowFocusChanged checks it before adding animations.
     */
    WoWoViewPager viewPager;
    TextView exploreButton;
    /**
     * Receives message 0, posted 1000 ms after the page animations are registered.
     */
    Handler handler = new NavHandler(this);
    Animation bottomOkAnimation;
    Animation pageAnimation;
    boolean animating;
    boolean finishing = false;
    View titleBarView;
    View bg2View;
    View bg4View;
    /**
     * Set the first time onWindowFocusChanged runs with a pager, so later focus changes do not add
     * every animation a second time.
     */
    boolean animationsStarted = false;
    private WoWoViewPagerAdapter pagerAdapter;
    /**
     * Counts the page transitions; the adapter gets pageCount + 1 = 3 pages, indexed 0 to 2.
     */
    private final int pageCount = 2;
    private int screenHeight;
    private int screenWidth;
    /**
     * Shared by every page animation below, so all moves and fades use the same easing curve.
     */
    private EaseType easeType = EaseType.EaseInSine;
    private boolean reverse = false;
    private View bg1View;
    private ImageView paperImageView;
    private ImageView sideImageView;
    private ImageView bookpenView;
    private ImageView phone2View;
    private ImageView maskView;
    private boolean paused = false;
    private ImageView computerPaperView;
    private ImageView workAccountView;
    private long shortDelay = 100;
    private long longDelay = 600;
    private ImageView sideFlowerView;
    private ImageView phoneView;
    /**
     * Scratch value reused by several animation blocks in onWindowFocusChanged; each block that
     * reads it assigns it first.
     */
    private float offsetX;

    // Only reads the current mode; has no further effect.
    static void checkMode() {
        int mode = NavActivity2.sMode;
    }

    /**
     * Starts at zero; onWindowFocusChanged adds the device, side and mask animations only when it
     * is nonzero.
     */
    static int sMode = 0;

    // Written from SwipePageListener, their only caller (neither version of this screen has them).
    /** The explore button's slide-out, loaded once. */
    Animation slideAnimation;
    /** Off: the last page shows the explore button. */
    boolean checkModeOnLastPage = false;

    /** Shows again the first page's views that the page animations may have moved or faded. */
    static void resetPageViews(NavActivity2 activity) {
        // Only visibility is reset; any translation or alpha left by the pager animations stays as
        // it is. A view missing from the layout is null and skipped.
        final View[] views = {activity.bg1View, activity.bookpenView, activity.phoneView, activity.phone2View,
                activity.workAccountView, activity.computerPaperView};
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /** The slide hint shows on every page but the last. */
    static void updateIndicator(NavActivity2 activity) {
        // iv_slide is looked up again on each call rather than kept in a field.
        final View slide = activity.findViewById(ResourceHelper.getResId(activity, "iv_slide"));
        if (slide != null) {
            // Item 2 is the last of the three pages set up in onCreate, so the hint is hidden only
            // there.
            slide.setVisibility(activity.viewPager.getCurrentItem() == 2 ? View.GONE : View.VISIBLE);
        }
    }

    /** Nothing to undo when leaving the last page: the explore button slides out from onPageScrolled. */
    static void leaveLastPage() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The layout, like every view and drawable below, is resolved by name at run time; an id
        // of 0 is treated as not present and skipped where checked.
        setContentView(ResourceHelper.inflateLayout(context, "nav_main"));

        // From API 11 on, MODE_MULTI_PROCESS makes the file be checked for changes written by
        // other processes, so a "nav" flag set elsewhere is seen.
        prefs = getSharedPreferences("hello", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        boolean hasNavRun = prefs.getBoolean("nav", false);
        // After the guide has run once, only the layout is set: no views are bound and viewPager
        // stays null, so onWindowFocusChanged adds no animations.
        if (hasNavRun) {
            return;
        }
        // A launch without the extra yields -1, which is stored too if the stored value differs;
        // for example, stored 2 and no extra leaves -1 stored.
        final int defBannerStyle = getIntent().getIntExtra("defBannerStyle", -1);
        SharedPreferences sp = getSharedPreferences("global_config", Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        // Writes only on a change, so a launch carrying the same value does no disk write.
        if (defBannerStyle != sp.getInt("defBannerStyle", -1)) {
            sp.edit().putInt("defBannerStyle", defBannerStyle).commit();
        }

        final Context context1 = context;
        final Typeface typeface = ResourceHelper.getPrimaryTypeface();
        // Gives tx11, tx21, tx31 and tx41 the primary typeface; a name that resolves to 0 is
        // skipped.
        for (int index = 1; index <= 4; index++) {
            final String resName = "tx" + index + "1";
            final int resId = ResourceHelper.getResId(context, resName);
            if (resId != 0) {
                final TextView textView = ((TextView) findViewById(resId));
                textView.setTypeface(typeface);
            }
        }

        final Context context2 = context;
        final Typeface typeface2 = ResourceHelper.getSecondaryTypeface();
        // Gives tx12 to tx42 the secondary typeface in the same way.
        for (int index = 1; index <= 4; index++) {
            final String resName = "tx" + index + "2";
            final int resId = ResourceHelper.getResId(context, resName);
            if (resId != 0) {
                final TextView textView = ((TextView) findViewById(resId));
                textView.setTypeface(typeface2);
            }
        }

        // The layout must contain "wowo", because the adapter setup below uses viewPager without a
        // null check.
        final int wowoId = ResourceHelper.getResId(context, "wowo");
        if (wowoId != 0) {
            viewPager = (WoWoViewPager) findViewById(wowoId);
        }

        pagerAdapter = new WoWoViewPagerAdapter(getSupportFragmentManager());
        // pageCount + 1 gives three pages; updateIndicator treats item 2 as the last one.
        pagerAdapter.setFragmentsNumber(pageCount + 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setScrollDuration(300);

        final DisplayMetrics outMetrics = new DisplayMetrics();
        // Full display size in pixels; screenWidth is the distance most page animations move views
        // by.
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        final int resId1 = ResourceHelper.getResId(context, "bg1");
        if (resId1 != 0) {
            bg1View = findViewById(resId1);
            // bg1 and bg2 receive a background drawable only when its name resolves to a nonzero
            // id.
            final int drawableId = context.getResources().getIdentifier("p1_1_bg", "drawable", context.getPackageName());
            if (drawableId != 0) {
                ImageLoader.setDrawable(drawableId, bg1View, context);
            }
        }

        final int resId2 = ResourceHelper.getResId(context, "bg2");
        if (resId2 != 0) {
            bg2View = findViewById(resId2);
            final int drawableId = context.getResources().getIdentifier("p1_2_bg", "drawable", context.getPackageName());
            if (drawableId != 0) {
                ImageLoader.setDrawable(drawableId, bg2View, context);
            }
        }

        final int resId3 = ResourceHelper.getResId(context, "p1_1_bookpen");
        if (resId3 != 0) {
            bookpenView = (ImageView) findViewById(resId3);
            final int drawableId = context.getResources().getIdentifier("p1_1_bookpen", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, bookpenView, context);
        }

        final int resId4 = ResourceHelper.getResId(context, "p1_phone");
        if (resId4 != 0) {
            phoneView = (ImageView) findViewById(resId4);
            final int drawableId = context.getResources().getIdentifier("p1_phone", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, phoneView, context);
        }

        final int resId5 = ResourceHelper.getResId(context, "p1_1_workaccount");
        if (resId5 != 0) {
            workAccountView = (ImageView) findViewById(resId5);
            final int drawableId = context.getResources().getIdentifier("p1_1_workaccount", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, workAccountView, context);
        }

        final int resId6 = ResourceHelper.getResId(context, "p1_2_flower");
        if (resId6 != 0) {
            flowerView = (ImageView) findViewById(resId6);
            final int drawableId = context.getResources().getIdentifier("p1_2_flower", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, flowerView, context);
        }

        final int resId7 = ResourceHelper.getResId(context, "p1_1_computerpaper");
        if (resId7 != 0) {
            computerPaperView = (ImageView) findViewById(resId7);
            final int drawableId = context.getResources().getIdentifier("p1_1_computerpaper", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, computerPaperView, context);
        }

        final int resId8 = ResourceHelper.getResId(context, "p1_2_surf_board");
        if (resId8 != 0) {
            surfBoardView = (ImageView) findViewById(resId8);
            final int drawableId = context.getResources().getIdentifier("p1_2_surf_board", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, surfBoardView, context);
        }

        final int resId9 = ResourceHelper.getResId(context, "p1_phone2");
        if (resId9 != 0) {
            phone2View = (ImageView) findViewById(resId9);
            // phone2 reuses the p1_phone drawable, so both phone views show the same picture.
            final int drawableId = context.getResources().getIdentifier("p1_phone", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, phone2View, context);
        }

        final int resId10 = ResourceHelper.getResId(context, "p1_2_lifeaccount");
        if (resId10 != 0) {
            lifeAccountView = (ImageView) findViewById(resId10);
            final int drawableId = context.getResources().getIdentifier("p1_2_lifeaccount", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, lifeAccountView, context);
        }

        final int resId11 = ResourceHelper.getResId(context, "p1_2_cupconch");
        if (resId11 != 0) {
            cupConchView = (ImageView) findViewById(resId11);
            final int drawableId = context.getResources().getIdentifier("p1_2_cupconch", "drawable", context.getPackageName());
            ImageLoader.setDrawable(drawableId, cupConchView, context);
        }
        final int resId12 = ResourceHelper.getResId(context, "bg4");
        if (resId12 != 0) {
            bg4View = findViewById(resId12);
            // bg4 shows the drawable named bg3.
            final int drawableId = context.getResources().getIdentifier("bg3", "drawable", context.getPackageName());
            if (drawableId != 0) {
                ImageLoader.setDrawable(drawableId, bg4View, context);
            }
        }

        final int resId13 = ResourceHelper.getResId(context, "p4_device");
        if (resId13 != 0) {
            deviceView = (ImageView) findViewById(resId13);

            checkMode();
            // The device picture is decoded to a bitmap by ResourceHelper instead of being set
            // through ImageLoader; the mask below is loaded the same way.
            final Bitmap deviceBitmap = ResourceHelper.getDrawableBitmap(context, "p4_device_fs");
            deviceView.setImageBitmap(deviceBitmap);
        }

        final int resId16 = ResourceHelper.getResId(context, "mask");
        if (resId16 != 0) {
            maskView = (ImageView) findViewById(resId16);
            final Bitmap maskBitmap = ResourceHelper.getDrawableBitmap(context, "mask");
            maskView.setImageBitmap(maskBitmap);
        }

        final int resId17 = ResourceHelper.getResId(context, "iv_slide");

        final int resId18 = ResourceHelper.getResId(context, "ll_title4");
        // ll_title4 is the title bar that onWindowFocusChanged brings in during page 1.
        titleBarView = findViewById(resId18);
        // The explore button is found with getIdentifier directly; when it is absent it gets no
        // font, listener or drawable.
        final int id = context.getResources().getIdentifier("bt_explore", "id", getPackageName());
        if (id != 0) {
            exploreButton = ((TextView) findViewById(id));
            exploreButton.setTypeface(typeface);
            // A click starts the first-start screen, stores "nav" and finishes this activity.
            exploreButton.setOnClickListener(new FirstStartClickListener(this));
            final int drawableId = getResources().getIdentifier("dr_ok2", "drawable", context.getPackageName());
            if (drawableId != 0) {
                ImageLoader.setDrawable(drawableId, exploreButton, context);
            }
        }

        viewPager.setOnPageChangeListener(null);

        // Page scroll and selection events go to SwipePageListener, which is given this activity.
        viewPager.setOnPageChangeListener(new SwipePageListener(this));

        // Setting the component makes this an explicit start of SmtServService in this app's
        // package; the action and the guide_page extra travel with the intent.
        final Intent intent = new Intent("com.galtenor.kxqp.action.t490");
        intent.putExtra("guide_page", true);
        intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.galtenor.kxqp.SmtServService"));
        startService(intent);

        // Loaded once per instance; this needs exploreButton, whose context is used to load the
        // animation.
        if (bottomOkAnimation == null) {
            int bottomOkAnimResId = getResources().getIdentifier("bottom_ok_in", "anim", getPackageName());
            bottomOkAnimation = AnimationUtils.loadAnimation(exploreButton.getContext(), bottomOkAnimResId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The body runs once. The view widths read below stay 0 until layout, and the window gains
        // focus only after it has been laid out. The viewPager check skips everything when
        // onCreate returned early.
        if (!animationsStarted && viewPager != null) {
            animationsStarted = true;

            {
                // Each block wraps one view and adds segments of page, start and end fraction of
                // that page's scroll, then from values and a change. Here bg1's alpha goes from 1
                // to 0 as page 0 scrolls from 0 to 1.
                ViewAnimation animation = new ViewAnimation(bg1View);
                WoWoAlphaAnimation alphaAnim = new WoWoAlphaAnimation(0, 0, 1, 1, 0, easeType, reverse);
                animation.addPageAnimaition(alphaAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(bookpenView);
                // Moves the book and pen left by their own measured width during page 0.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 1, 0, 0, -bookpenView.getWidth(), 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(computerPaperView);

                offsetX = computerPaperView.getWidth() - screenWidth;

                // Moves the computer paper a full screen width left during page 0, for example
                // 1080 px on a 1080-pixel-wide screen.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(phoneView);
                // A zero change holds the phone still on page 0; on page 1 it slides a screen
                // width to the left.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 1, 0, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(workAccountView);
                // The later segments fade the work account image from 1 to 0 over the last 15% of
                // page 0's scroll (0.85 to 1), then hold it at 0 through page 1.
                WoWoAlphaAnimation alphaAnim = new WoWoAlphaAnimation(0, 0, 0, 1, 0, easeType, reverse);
                animation.addPageAnimaition(alphaAnim);
                alphaAnim = new WoWoAlphaAnimation(0, 0.85f, 1, 1, 0, easeType, reverse);
                animation.addPageAnimaition(alphaAnim);
                alphaAnim = new WoWoAlphaAnimation(1, 0, 1, 0, 0, easeType, reverse);
                animation.addPageAnimaition(alphaAnim);
                viewPager.addAnimation(animation);
            }

            {
                // ll_title1 stays in place during page 0 and leaves a screen width to the left on
                // page 1.
                ViewAnimation animation = new ViewAnimation(findViewById(ResourceHelper.getResId(context, "ll_title1")));
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, 0, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);

                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(bg2View);
                // bg2 fades in from 0 to 1 over page 0, then slides a screen width out to the left
                // on page 1.
                WoWoAlphaAnimation alphaAnim = new WoWoAlphaAnimation(0, 0, 1, 0, 1, easeType, reverse);
                animation.addPageAnimaition(alphaAnim);
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(cupConchView);
                // The cup and conch start one screen width to the left, for example at -1080. Over
                // page 0 they shift by +1080 back to 0, and on page 1 they shift by -1080 to leave
                // again.
                offsetX = screenWidth;

                offsetX =  - offsetX;
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 0, offsetX, 0, 0, 0,easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0, 0, 1, offsetX, 0, -offsetX, 0,easeType, reverse);
                animation.addPageAnimaition(transAnim);

                transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, offsetX, 0	, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(flowerView);
                // The flower starts hidden to the left by its width plus the flower_ml margin. For
                // example, 200 + 40 = 240 px, so it slides in by 240 over page 0, then leaves a
                // screen width to the left on page 1.
                offsetX = flowerView.getWidth() + ResourceHelper.getDimenSize(context, "flower_ml");

                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 0, -offsetX, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0, 0, 1, -offsetX, 0, offsetX, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);

                transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(lifeAccountView);
                // Page 1 slides the life account image out to the left; the zero-change page 0
                // segment keeps it still before that.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(1,0,1,0,0,-screenWidth,0,easeType,reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0,0,1,0,0,0,0,easeType,reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(surfBoardView);

                // Follows the flower's path, measured by the surf board's own width: hidden left,
                // sliding in over page 0 and out on page 1.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 0, -surfBoardView
                        .getWidth(), 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0, 0, 1, -surfBoardView.getWidth(), 0, surfBoardView.getWidth(), 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);

                transAnim = new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(bg4View);

                // bg4 waits a screen width to the right through page 0 and slides in by
                // -screenWidth to its place over page 1.
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            checkMode();

            // When sMode is nonzero, the device, side images and mask follow bg4's path, entering
            // from the right during page 1.
            if (sMode != 0) {
                ViewAnimation animation = new ViewAnimation(deviceView);
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);

                animation = new ViewAnimation(sideFlowerView);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);

                animation = new ViewAnimation(paperImageView);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);

                animation = new ViewAnimation(sideImageView);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);

                animation = new ViewAnimation(maskView);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            {
                ViewAnimation animation = new ViewAnimation(titleBarView);
                // Integer halves of the title bar width and screen width give the start offset.
                // For example, a width of 600 on a 1080 screen gives 300 + 540 = 840. The bar is
                // held there on page 0, then shifted by -840 back to 0 over page 1.
                offsetX = titleBarView.getWidth() / 2 + screenWidth / 2;
                WoWoTranslationAnimation transAnim = new WoWoTranslationAnimation(1, 0, 1, offsetX, 0, -offsetX, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                transAnim = new WoWoTranslationAnimation(0, 0, 0, offsetX, 0, 0, 0, easeType, reverse);
                animation.addPageAnimaition(transAnim);
                viewPager.addAnimation(animation);
            }

            // Clearing first leaves at most one message 0 pending when the handler fires 1000 ms
            // later.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }
}
