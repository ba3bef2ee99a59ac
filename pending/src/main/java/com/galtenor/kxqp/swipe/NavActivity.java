/*
 * Shows a one-time swipe-through introduction. onCreate reads the "nav" flag in the "hello"
 * preferences and does setup only while it is unset: it applies typefaces, loads each picture by
 * resource name into its view, gives the pager a three-fragment adapter and a
 * GuidePageChangeListener, and starts a service with a guide_page extra. Once the window gains
 * focus and views have sizes, onWindowFocusChanged builds scroll-driven ViewAnimations from
 * measured widths and the screen width, then schedules handler message 0. The listener and
 * NavHandler both get this activity and work through its package-visible fields.
 * startFirstStartActivity sets the flag, so later launches skip the guide.
 */
package com.galtenor.kxqp.swipe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.DrawableLoader;
import com.galtenor.kxqp.swipe.util.ResourceUtil;
import com.nightonke.wowoviewpager.Eases.EaseType;
import com.nightonke.wowoviewpager.ViewAnimation;
import com.nightonke.wowoviewpager.WoWoAlphaAnimation;
import com.nightonke.wowoviewpager.WoWoTranslationAnimation;
import com.nightonke.wowoviewpager.WoWoViewPager;
import com.nightonke.wowoviewpager.WoWoViewPagerAdapter;

public class NavActivity extends FragmentActivity {

    /**
     * Same object as this, set first in onCreate and passed to every ResourceUtil and
     * resource-name lookup.
     */
    Context context;

    WoWoViewPager viewPager;

    private WoWoViewPagerAdapter pagerAdapter;

    /**
     * Screen width in pixels, captured in onCreate; most slide distances in onWindowFocusChanged
     * are this value or derived from it.
     */
    private int screenWidth;

    View bg2View;
    private View bg1View;
    View bg4View;

    private ImageView bookpenView;
    private ImageView computerPaperView;

    ImageView surfBoardView;

    private ImageView phoneView;
    private ImageView phone2View;

    private ImageView workAccountView;
    ImageView lifeAccountView;
    ImageView flowerView;
    ImageView cupConchView;
    View titleView4;
    ImageView icon1View;
    ImageView icon2View;
    ImageView deviceView;
    ImageView popView;
    View maskView;

    int pageIndex;

    /**
     * Scratch distance reused by several animation setups in onWindowFocusChanged; each setup that
     * reads it assigns it first.
     */
    private float offset;

    /**
     * Every pager animation uses this ease and this loop setting, so changing either changes all
     * of them.
     */
    private EaseType easeType = EaseType.EaseInSine;
    private boolean loop = false;
    private int currentPage = 0;
    private final int pageCount = 2;
    private int viewId;
    /**
     * Holds the "nav" flag that decides whether the guide runs; opened in onCreate.
     */
    SharedPreferences prefs;
    /**
     * Set to true by stopGuideAnimations, after which the mask, icons and pop view are hidden.
     */
    boolean animationsStopped;
    boolean userScrolled;
    /**
     * These four may still be null when stopGuideAnimations runs, which is why each one is
     * null-checked there.
     */
    Animation animation3;
    Animation animation2;
    Animation pageAnimation;
    AlphaAnimation alphaAnimation;

    // Leaves the guide: opens the first start screen and remembers that the guide was shown
    void startFirstStartActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.FirstStartActivity"));
        // Starting an activity from a non-activity context needs NEW_TASK; here it also opens the
        // next screen in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // commit writes synchronously, so the flag is stored before finish() and the next onCreate
        // skips the guide.
        prefs.edit().putBoolean("nav", true).commit();
        finish();
    }

    // Cancels the running guide animations and hides the animated views
    void stopGuideAnimations() {
        if (pageAnimation != null) {
            pageAnimation.cancel();
            // reset after cancel puts each animation back to its initial state, so it can be
            // started again cleanly.
            pageAnimation.reset();
        }
        if (animation2 != null) {
            animation2.cancel();
            animation2.reset();
        }
        if (animation3 != null) {
            animation3.cancel();
            animation3.reset();
        }
        if (alphaAnimation != null) {
            alphaAnimation.cancel();
            alphaAnimation.reset();
        }
        // maskView, icon1View, icon2View and popView are dereferenced without checks, so this is
        // only valid after onCreate has found them.
        maskView.clearAnimation();
        icon2View.clearAnimation();
        icon1View.clearAnimation();
        maskView.setVisibility(View.INVISIBLE);
        icon2View.setVisibility(View.INVISIBLE);
        icon1View.setVisibility(View.INVISIBLE);
        popView.setVisibility(View.INVISIBLE);
        animationsStopped = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(ResourceUtil.getLayoutId(context, "nav_main"));

        // MODE_MULTI_PROCESS exists from API 11; with it, values written by another process are
        // reloaded when the preferences are opened again.
        int mode = Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;
        prefs = getSharedPreferences("hello", mode);

        // Once the flag is true, only the layout is shown and every view field stays null;
        // onWindowFocusChanged then returns early because viewPager is null.
        if(!prefs.getBoolean("nav", false)) {

            Typeface w7 = ResourceUtil.getPrimaryTypeface(context);

            // Looks up ids "tx11" through "tx41"; an id that resolves to 0 is absent from the
            // layout and is skipped.
            for (int i = 1; i <= 4; i++) {
                int id = ResourceUtil.getId(context, "tx" + i + "1");
                if (id != 0) {
                    TextView text = (TextView) findViewById(id);
                    text.setTypeface(w7);
                }
            }

            Typeface w5 = ResourceUtil.getSecondaryTypeface(context);

            // Same loop for "tx12" through "tx42", which get the secondary typeface.
            for (int i = 1; i <= 4; i++) {
                int id = ResourceUtil.getId(context, "tx" + i + "2");
                if (id != 0) {
                    TextView text = (TextView) findViewById(id);
                    text.setTypeface(w5);
                }
            }

            // viewId is reused as scratch for every lookup below, so its value after onCreate is
            // just the last lookup.
            viewId = ResourceUtil.getId(context, "wowo");
            if (viewId != 0) {
                viewPager = (WoWoViewPager) findViewById(viewId);
            }

            pagerAdapter = new WoWoViewPagerAdapter(getSupportFragmentManager());
            // Three fragments give the pager three pages, indexed 0 to 2, which the page numbers
            // in the animations refer to.
            pagerAdapter.setFragmentsNumber(3);
            viewPager.setAdapter(pagerAdapter);

            // get screen size
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;

            viewId = ResourceUtil.getId(context, "bg1");
            if (viewId != 0) {
                bg1View = findViewById(viewId);
                // The background drawable is found by name at runtime; a 0 result means no such
                // drawable, and the view is then left as laid out.
                int resId = context.getResources().getIdentifier("p1_1_bg", "drawable", context.getPackageName());
                if (resId != 0) {
                    DrawableLoader.setDrawable(resId, bg1View, context);
                }
            }

            viewId = ResourceUtil.getId(context, "bg4");
            if (viewId != 0) {
                bg4View = findViewById(viewId);
                int resId = context.getResources().getIdentifier("bg3", "drawable", context.getPackageName());
                if (resId != 0) {
                    DrawableLoader.setDrawable(resId, bg4View, context);
                }
            }

            viewId = ResourceUtil.getId(context, "bg2");
            if (viewId != 0) {
                bg2View = findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_2_bg", "drawable", context.getPackageName());
                if (resId != 0) {
                    DrawableLoader.setDrawable(resId, bg2View, context);
                }
            }

            viewId = ResourceUtil.getId(context, "icon1");
            if (viewId != 0) {
                icon1View = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("icon1", "drawable", context.getPackageName());
                if (resId != 0) {
                    DrawableLoader.setDrawable(resId, icon1View, context);
                }
            }

            viewId = ResourceUtil.getId(context, "icon2");
            if (viewId != 0) {
                icon2View = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("icon2", "drawable", context.getPackageName());
                if (resId != 0) {
                    DrawableLoader.setDrawable(resId, icon2View, context);
                }
            }

            viewId = ResourceUtil.getId(context, "p1_1_bookpen");
            if (viewId != 0) {
                bookpenView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_1_bookpen", "drawable", context.getPackageName());
                // Here the drawable name equals the view id name, and the result is passed on
                // without a 0 check.
                DrawableLoader.setDrawable(resId, bookpenView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_phone");
            if (viewId != 0) {
                phoneView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_phone", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, phoneView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_1_workaccount");
            if (viewId != 0) {
                workAccountView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_1_workaccount", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, workAccountView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_2_flower");
            if (viewId != 0) {
                flowerView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_2_flower", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, flowerView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_1_computerpaper");
            if (viewId != 0) {
                computerPaperView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_1_computerpaper", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, computerPaperView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_2_surf_board");
            if (viewId != 0) {
                surfBoardView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_2_surf_board", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, surfBoardView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_phone2");
            if (viewId != 0) {
                phone2View = (ImageView) findViewById(viewId);
                // The second phone view deliberately reuses the "p1_phone" picture rather than a
                // drawable of its own name.
                int resId = context.getResources().getIdentifier("p1_phone", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, phone2View, context);
            }

            viewId = ResourceUtil.getId(context, "p1_2_lifeaccount");
            if (viewId != 0) {
                lifeAccountView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_2_lifeaccount", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, lifeAccountView, context);
            }

            viewId = ResourceUtil.getId(context, "p1_2_cupconch");
            if (viewId != 0) {
                cupConchView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p1_2_cupconch", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, cupConchView, context);
            }

            viewId = ResourceUtil.getId(context, "p4_device");
            if (viewId != 0) {
                deviceView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("p4_device", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, deviceView, context);
            }

            viewId = ResourceUtil.getId(context, "mask");
            if (viewId != 0) {
                maskView = findViewById(viewId);

                int resId = context.getResources().getIdentifier("mask", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, maskView, context);
            }

            viewId = ResourceUtil.getId(context, "pop");
            if (viewId != 0) {
                popView = (ImageView) findViewById(viewId);
                int resId = context.getResources().getIdentifier("pop", "drawable", context.getPackageName());
                DrawableLoader.setDrawable(resId, popView, context);
            }

            viewId = ResourceUtil.getId(context, "iv_slide");

            titleView4 = findViewById(ResourceUtil.getId(context, "ll_title4"));

            // Clearing first drops any listener already attached, so only the
            // GuidePageChangeListener built with this activity receives page changes.
            viewPager.setOnPageChangeListener(null);
            viewPager.setOnPageChangeListener(new GuidePageChangeListener(this));

            // The explicit component sends the intent only to SmtServService in this package; the
            // guide_page extra marks that the guide is showing.
            Intent intent = new Intent("com.galtenor.kxqp.action.t490");
            intent.putExtra("guide_page", true);
            intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), "com.galtenor.kxqp.SmtServService"));
            startService(intent);
        }
    }

    boolean guideVisible = false;


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A null pager means onCreate skipped setup because the guide was already shown, so no
        // animations are built.
        if (viewPager == null) {
            return;
        }

        // Built here rather than in onCreate because getWidth() returns 0 until the views are laid
        // out. In each translation step, the first three arguments give the page and the start and
        // end scroll fraction within it, followed by the start x and y and the x and y shift.
        ViewAnimation bookpenAnimation = new ViewAnimation(bg1View);
        bookpenAnimation.addPageAnimaition(new WoWoAlphaAnimation(0, 0, 1, 1, 0, easeType, loop));
        viewPager.addAnimation(bookpenAnimation);

        ViewAnimation bookpenimation = new ViewAnimation(bookpenView);
        // Over page 0's scroll the pen slides left by its own width, moving it out of the spot it
        // occupies.
        bookpenimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 1, 0, 0, -bookpenView.getWidth(), 0, easeType, loop));
        viewPager.addAnimation(bookpenimation);

        ViewAnimation computerpaperImation = new ViewAnimation(computerPaperView);
        // This value is overwritten before the next read at the cup-and-conch setup.
        offset = computerPaperView.getWidth() - screenWidth;
        computerpaperImation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 1, 0, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(computerpaperImation);

        ViewAnimation phoneAnimation = new ViewAnimation(phoneView);
        phoneAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, 0, 0, 0, 0, easeType, loop));
        // Page 0 pins the phone at no shift; on page 1 it moves left by half of its width plus the
        // screen width. Example: width 400 and screen 1080 give a shift of -(400+1080)/2 = -740.
        phoneAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, -(float) (phoneView.getWidth() + screenWidth) / 2 - 0, 0, easeType, loop));
        viewPager.addAnimation(phoneAnimation);

        ViewAnimation workaccountAnimation = new ViewAnimation(workAccountView);
        // Three alpha steps: a zero-length step at the start of page 0, one over the last fifth of
        // page 0 (0.8 to 1), and a zero-length step at the start of page 1.
        workaccountAnimation.addPageAnimaition(new WoWoAlphaAnimation(0, 0, 0, 1, 0, easeType, loop));
        workaccountAnimation.addPageAnimaition(new WoWoAlphaAnimation(0, (float) 0.8, 1, 1, (float) 0, easeType, loop));
        workaccountAnimation.addPageAnimaition(new WoWoAlphaAnimation(1, 0, 0, 0, 0, easeType, loop));

        viewPager.addAnimation(workaccountAnimation);

        ViewAnimation titleAnimation1 = new ViewAnimation(findViewById(ResourceUtil.getId(context, "ll_title1")));
        // The first title slides one screen width left during page 1; the zero-length page 0 step
        // keeps it at its place.
        titleAnimation1.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, loop));
        titleAnimation1.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, 0, 0, 0, 0, easeType, loop));
        viewPager.addAnimation(titleAnimation1);

        ViewAnimation backHomeAnimation = new ViewAnimation(bg2View);
        // bg2 gets an alpha change across page 0, then slides one screen left across page 1.
        backHomeAnimation.addPageAnimaition(new WoWoAlphaAnimation(0, 0, 1, 0, 1, easeType, loop));
        backHomeAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(backHomeAnimation);

        ViewAnimation cupconchAnimation = new ViewAnimation(cupConchView);
        // offset is the negative screen width. With a 1080-pixel screen the cup starts at -1080,
        // reaches 0 by the end of page 0, and moves back to -1080 during page 1.
        offset = screenWidth;
        offset = -offset;
        cupconchAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, offset, 0, 0, 0, easeType, loop));
        cupconchAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 1, offset, 0, -offset, 0, easeType, loop));
        cupconchAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, offset, 0, easeType, loop));
        viewPager.addAnimation(cupconchAnimation);

        ViewAnimation flowerAnimation = new ViewAnimation(flowerView);
        // The distance is the flower width plus the "flower_ml" dimension. Example: 200 + 40 gives
        // 240, so the flower enters from -240 on page 0 and leaves by 240 within the first half (0
        // to 0.5) of page 1.
        offset = flowerView.getWidth() + ResourceUtil.getDimension(context, "flower_ml");//margin_left
        flowerAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, -offset, 0, 0, 0, easeType, loop));
        flowerAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 1, -offset, 0, offset, 0, easeType, loop));
        flowerAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, (float) 0.5, 0, 0, -offset, 0, easeType, loop));

        viewPager.addAnimation(flowerAnimation);

        ViewAnimation lifeaccountAnimation = new ViewAnimation(lifeAccountView);
        lifeaccountAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, -(float) (lifeAccountView.getWidth() + screenWidth) / 2 - 0, 0, easeType, loop));

        viewPager.addAnimation(lifeaccountAnimation);

        ViewAnimation surfAnimation = new ViewAnimation(surfBoardView);
        // Same enter-then-leave pattern as the cup, using the board's own width, and page 1 uses
        // its full scroll range.
        surfAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, -surfBoardView.getWidth(), 0, 0, 0, easeType, loop));
        surfAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 1, -surfBoardView.getWidth(), 0, surfBoardView.getWidth(), 0, easeType, loop));
        surfAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, 0, 0, -surfBoardView.getWidth(), 0, easeType, loop));

        viewPager.addAnimation(surfAnimation);


        ViewAnimation bg4Animation = new ViewAnimation(bg4View);
        // These views wait one screen width to the right and reach their laid-out position only as
        // page 1 scrolls. Example: 1080 → 0.
        bg4Animation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        bg4Animation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(bg4Animation);

        ViewAnimation deviceAnimation = new ViewAnimation(deviceView);
        deviceAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        deviceAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(deviceAnimation);

        ViewAnimation popAnimation = new ViewAnimation(popView);
        popAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        popAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(popAnimation);


        ViewAnimation icon1Animation = new ViewAnimation(icon1View);
        icon1Animation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        icon1Animation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(icon1Animation);

        ViewAnimation icon2Animation = new ViewAnimation(icon2View);
        icon2Animation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        icon2Animation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(icon2Animation);

        ViewAnimation maskAnimation = new ViewAnimation(maskView);
        maskAnimation.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, screenWidth, 0, 0, 0, easeType, loop));
        maskAnimation.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, screenWidth, 0, -screenWidth, 0, easeType, loop));
        viewPager.addAnimation(maskAnimation);

        ViewAnimation titleAnimation4 = new ViewAnimation(titleView4);
        // Each half is integer division before the sum. Example: screen 1081 and title 301 give
        // 540 + 150 = 690, so the title comes in from 690 pixels right during page 1.
        offset = screenWidth / 2 + titleView4.getWidth() / 2;
        titleAnimation4.addPageAnimaition(new WoWoTranslationAnimation(1, 0, 1, offset, 0, -offset, 0, easeType, loop));
        titleAnimation4.addPageAnimaition(new WoWoTranslationAnimation(0, 0, 0, offset, 0, 0, 0, easeType, loop));
        viewPager.addAnimation(titleAnimation4);

        // Removing first leaves at most one pending message 0, even when focus changes several
        // times; the new one fires about a second later.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 0 + 1000);

    }

    long lastTime;

    long lastPageTime;

    long pageDelay = 100;

    long animationDuration = 600;

    /**
     * NavHandler is built with this activity, so the message scheduled in onWindowFocusChanged is
     * handled with access to the fields above.
     */
    Handler handler = new NavHandler(this);
}
