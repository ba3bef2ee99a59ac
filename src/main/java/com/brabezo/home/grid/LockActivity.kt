/*
 * Shows a four-digit PIN keypad that either sets a new lock password or checks the stored one
 * before opening a locked target. The password lives in the "lock_app" SharedPreferences under
 * "lock_password". initViews picks the mode from that value: setup mode (lockMode 0) when it is
 * empty and verify mode (1) otherwise. Grid taps reach onKeyPressed in the companion, which fills
 * pwdList and redraws the four dots. At four digits it either stashes and confirms the entry
 * through checkPwdList and savePassword, or compares it with the stored value. A match sets
 * unlocked and calls unlockAndLaunch, which opens the app or activity named in the intent extras
 * and plays the exit animation; inputLocked blocks taps while any animation runs.
 */
package com.brabezo.home.grid

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.BlockHandler
import com.galtenor.kxqp.util.DialogUtil
import com.galtenor.kxqp.util.IconLoader
import com.galtenor.kxqp.util.ResourceUtils
import com.galtenor.kxqp.util.StartAnimationDialog
import com.galtenor.kxqp.util.ThreadUtil

import compat.ActivityTransition
import ui.DensityUtil

import analytics.Analytics

import app.analytics.AppLauncher

import app.manage.AppInfo

import download.DownloadManager

class LockActivity : BaseFragmentActivity() {

    private lateinit var gridView: GridView
    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var middleLayout: LinearLayout
    private lateinit var pointLayout: LinearLayout

    /** The password collected so far in the current round */
    private lateinit var pwdList: ArrayList<Int>

    /** SetMode stash — holds the first password entry for confirmation */
    private lateinit var checkPwdList: ArrayList<Int>
    /**
     * Scratch buffer shared by onKeyPressed, pwdToString and showErrorAndReset; each of them
     * clears it before use, so its contents only last until the next of those calls.
     */
    private lateinit var pwd: StringBuffer

    private lateinit var mTvHint: TextView
    private lateinit var mTvTitle: TextView
    private lateinit var mIvLockImg: ImageView
    private lateinit var mForgetText: TextView
    private lateinit var mRootView: View
    private lateinit var sp: SharedPreferences
    /**
     * Stays -1 only until initViews reads the preferences; the when in onKeyPressed handles only 0
     * and 1, so any other value ignores a completed entry.
     */
    private var lockMode = -1  // 0=set first time, 1=verify
    /**
     * Set while the shake, slide or exit animations run and by savePassword; onKeyPressed returns
     * at once while it is true.
     */
    private var inputLocked = false
    private lateinit var context: Context
    /**
     * Becomes true only after a matching password in verify mode, and it is the only gate that
     * lets unlockAndLaunch start a target.
     */
    private var unlocked = false
    /**
     * The "from" extra; the value 1 selects the private-zone title, icon and analytics event, and
     * every other value selects the security-lock variant.
     */
    private var fromSource = 0
    /**
     * True once checkAndStart has handed the launch to ThreadUtil.runAsync. It then stops
     * unlockAndLaunch from finishing right away, and onStop finishes the activity instead.
     */
    private var adPending = false
    /**
     * Read from the "arm64" extra; checkAndStart uses it to choose between a direct start and the
     * runAsync path with the optional dialog.
     */
    private var arm64 = false

    /**
     * A non-null "path" extra means a specific app is being unlocked, so the title is hidden and
     * that app's icon is loaded. Without it, fromSource chooses the generic title and lock image.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        context = this
        fromSource = intent.getIntExtra("from", 0)
        mRootView = findViewById(R.id.lock_RelativeLayout1)
        mRootView.setBackgroundResource(R.drawable.lock_bg)

        mTvTitle = findViewById(R.id.tv_title)
        val bundle = intent.extras
        var path: String? = null
        if (bundle != null) {
            path = bundle.getString("path")
            arm64 = bundle.getBoolean("arm64")
        }
        if (path != null) {
            mTvTitle.visibility = View.INVISIBLE
        } else {
            if (fromSource == 1) {
                mTvTitle.setText(R.string.priv_sz)
            } else {
                mTvTitle.setText(R.string.security_lock)
            }
        }
        mIvLockImg = findViewById(R.id.iv_lock_app_img)
        StringBuilder().append("onCreate: path = ").append(path)
        if (path != null) {
            val iconPath = bundle?.getString("iconPath")
            val packageName = bundle?.getString("packageName")
            StringBuilder().append("onCreate: iconPath = ").append(iconPath)
                .append(" packageName = ").append(packageName)
            IconLoader.loadPackageIcon(context, iconPath, packageName, mIvLockImg)
        } else {
            if (fromSource == 1) {
                mIvLockImg.setImageResource(R.drawable.lock_window)
            } else {
                mIvLockImg.setImageResource(R.drawable.lock_lock)
            }
        }
        // Must be assigned before initViews and passwordStatusMap, since both read the stored
        // password from it.
        sp = getSharedPreferences("lock_app", Context.MODE_PRIVATE)
        mForgetText = findViewById(R.id.forget_text)
        initViews()
        // System back goes to unlockAndLaunch. Before a successful unlock this only plays the exit
        // animation and finishes, without launching anything.
        onBackPressedDispatcher.addCallback(this, backCallback)

        // The event name depends on fromSource, and its single property reports whether a password
        // is already stored.
        Analytics.reportEvent(if (fromSource == 1) "da_private_zone_password" else "da_lock_password") {
            passwordStatusMap(this)
        }
    }

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            unlockAndLaunch()
        }
    }

    private val mainHandler = BlockHandler {
    }

    override fun onClick(v: View) {
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new target replaces the old one, so unlocking launches the app asked for last.
        setIntent(intent)
        // getIntent() now returns the new intent, so fromSource reflects the latest request.
        fromSource = getIntent().getIntExtra("from", 0)
        val bundle = intent.extras
        val path = bundle?.getString("path")
        // Unlike onCreate, a missing bundle here resets arm64 to false instead of leaving the
        // previous value in place.
        arm64 = bundle?.getBoolean("arm64") ?: false
        if (path != null) {
            mTvTitle.visibility = View.INVISIBLE
        } else {
            if (fromSource == 1) {
                mTvTitle.setText(R.string.priv_sz)
            } else {
                mTvTitle.setText(R.string.security_lock)
            }
        }
        if (path != null) {
            val iconPath = bundle?.getString("iconPath")
            val packageName = bundle?.getString("packageName")
            IconLoader.loadPackageIcon(context, iconPath, packageName, mIvLockImg)
        } else {
            if (fromSource == 1) {
                mIvLockImg.setImageResource(R.drawable.lock_window)
            } else {
                mIvLockImg.setImageResource(R.drawable.lock_lock)
            }
        }
        // Re-reads lockMode from the preferences and replaces pwdList and checkPwdList, so any
        // partly typed digits are discarded.
        initViews()
    }

    // ========================================================================
    // Exit animation and launch
    // ========================================================================

    /** Launch the unlocked target, play the exit animation and finish unless a start dialog is pending */
    @SuppressLint("ObjectAnimatorBinding")
    private fun unlockAndLaunch() {
        // Without a prior match, for example on a plain back press, this block is skipped and the
        // method only animates out and finishes.
        if (unlocked) {
            val intentData = intent.extras
            if (intentData != null) {
                val path = intentData.getString("path")
                val packageName = intentData.getString("packageName")
                val uid = intentData.getInt("uid")
                val targetActivity = intentData.getString("targetActivity")

                // "path" wins over "targetActivity": an app launch is attempted first, and the
                // internal activity is used only when no path is given.
                if (path != null) {
                    // Launch the locked app
                    val app = DownloadManager.getInstance(context)
                        .createAppInfo(uid, packageName, arm64)
                    // The launch runs through checkAndStart; if createAppInfo returns null,
                    // nothing is launched and adPending stays unchanged.
                    checkAndStart(app) {
                        launchTarget(this, uid, packageName, path)
                    }
                } else if (targetActivity != null) {
                    // Internal activity jump
                    try {
                        val intent = Intent()
                        intent.component = ComponentName(context.packageName, targetActivity)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // swallow
                    }
                }
            }
        }
        // Blocks further key presses while the panels separate.
        inputLocked = true
        // Slide top and bottom panels apart and fade out the keypad
        val topSlide = ObjectAnimator.ofFloat(
            topLayout, "translationY", 0f,
            (-getScreenDimension(1) / 2).toFloat()
        )
        // Integer division happens before the conversion to float, so on a 2000-pixel-tall screen
        // the top panel moves to -1000 and the bottom panel to +1000 over 550 ms.
        topSlide.duration = 550
        val bottomSlide = ObjectAnimator.ofFloat(
            bottomLayout, "translationY", 0f,
            (getScreenDimension(1) / 2).toFloat()
        )
        bottomSlide.duration = 550
        val fadeOut = ObjectAnimator.ofFloat(middleLayout, "alpha", 1f, 0f)
        fadeOut.duration = 550
        val set = AnimatorSet()
        // All three animators start together, so the panels part while the keypad fades.
        set.play(topSlide).with(bottomSlide).with(fadeOut)
        set.start()
        // When the launch was handed to runAsync, finishing is left to onStop so the start dialog
        // can appear over this activity.
        if (!adPending) {
            finish()
        }
        ActivityTransition.applyTransition(this, 0, R.anim.lock_alpha)
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun showWrongPassword() {
        // Input stays blocked until the shake ends and the end listener clears it.
        inputLocked = true
        // pwdList still holds the four wrong digits at this point, so all four dots turn red
        // before the shake.
        resetPointsError()
        // Shake animation
        val shake1 = ObjectAnimator.ofFloat(middleLayout, "translationX", 0f, -14f)
        shake1.duration = 80
        val shake2 = ObjectAnimator.ofFloat(middleLayout, "translationX", -14f, 10f)
        shake2.duration = 80
        val shake3 = ObjectAnimator.ofFloat(middleLayout, "translationX", 10f, -14f)
        shake3.duration = 80
        val shake4 = ObjectAnimator.ofFloat(middleLayout, "translationX", -14f, 0f)
        shake4.duration = 80
        val set = AnimatorSet()
        // The chain runs the offsets 0→-14→10→-14→0 pixels in four 80 ms steps, about 320 ms in
        // total.
        set.play(shake2).after(shake1)
        set.play(shake3).after(shake2)
        set.play(shake4).after(shake3)
        set.start()
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only after the shake is the wrong entry dropped and the dots restored, so the
                // red dots stay visible for the whole animation.
                pwdList.clear()
                resetPointIndicator()
                inputLocked = false
            }
        })
    }

    /** Mark the dots of the entered digits with the error background */
    private fun resetPointsError() {
        // Colours only the first pwdList.size dots; with two digits entered, dots 0 and 1 turn
        // red.
        for (i in 0 until pwdList.size) {
            pointLayout.getChildAt(i).setBackgroundResource(R.drawable.little_circle_error)
        }
    }

    /** 0 = width, 1 = height */
    private fun getScreenDimension(flag: Int): Int {
        // Values are in pixels, and any flag other than 0 returns the height.
        val dm: DisplayMetrics = resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels
        return if (flag == 0) w else h
    }

    // When digit pressed:
    //   position 0-8: digits 1-9
    //   position 9:   empty (ignore)
    //   position 10:  digit 0
    //   position 11:  backspace
    //
    //   lockMode=0 (setting password):
    //     - Collect first password into pwdList
    //     - After 4 digits, move pwdList to checkPwdList, clear pwdList
    //     - Collect confirmation; after 4 digits, compare checkPwdList == pwdList
    //   lockMode=1 (unlock):
    //     - Collect password; after 4 digits, compare with saved password
    //     - Match -> unlockAndLaunch(); mismatch -> shake + wrong status
    //======================================================================

    // ========================================================================
    // UI setup
    // ========================================================================

    private fun initViews() {
        // Evaluated on every initViews call, so a password saved in the meantime switches a later
        // intent into verify mode; an empty stored string counts as unset.
        if (TextUtils.isEmpty(sp.getString("lock_password", null))) {
            // User hasn't set a password yet -> first-time setup mode
            lockMode = 0
        } else {
            // User already set a password -> verify mode
            lockMode = 1
            // Show underline under the forgot-password link
            mForgetText.paint.setFlags(Paint.UNDERLINE_TEXT_FLAG)
            mForgetText.paint.setAntiAlias(true)
        }

        // Reset state
        pwdList = ArrayList<Int>()
        checkPwdList = ArrayList<Int>()
        pwd = StringBuffer()

        // Views are looked up again on each call because onNewIntent also runs initViews.
        gridView = findViewById<GridView>(R.id.gridview_num)
        topLayout = findViewById<RelativeLayout>(R.id.top_layout)
        bottomLayout = findViewById<RelativeLayout>(R.id.bottom_layout)
        middleLayout = findViewById<LinearLayout>(R.id.middle_layout)
        findViewById<View>(R.id.rl_title_root).setBackgroundColor(Color.TRANSPARENT)
        // The on-screen back arrow only finishes the activity, with no exit animation or launch,
        // unlike system back, which goes through unlockAndLaunch.
        findViewById<View>(R.id.iv_back).setOnClickListener(View.OnClickListener {
            onBackClick(this, it)
        })
        setupHint()
        setupKeypad()
        // pointLayout must be assigned before setupPointIndicator, which fills it with the four
        // dots.
        pointLayout = findViewById<LinearLayout>(R.id.point_layout)
        setupPointIndicator()
        setupGridListener()
        onInitFinished()
    }

    private fun setupHint() {
        mTvHint = findViewById<TextView>(R.id.textview_hint)
        if (lockMode == 1) {
            mTvHint.text = ""
        } else {
            mTvHint.setText(R.string.setting_pwd)
        }
    }

    private fun setupKeypad() {
        gridView.adapter = object : BaseAdapter() {
            // Twelve cells make a 3×4 keypad; click handling uses only the position, so getItem
            // and getItemId return constants.
            override fun getCount(): Int = 12
            override fun getItem(position: Int): Any = ""
            override fun getItemId(position: Int): Long = 0L

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = ResourceUtils.inflateLayout(context, R.layout.pwd_item)
                val numberFg = view.findViewById<TextView>(R.id.locker_pwd_number_fg)
                numberFg.setTextSize(28f)
                val bg = view.findViewById<ImageView>(R.id.locker_pwd_number_bg)
                // The blank cell at position 9 gets no key background, so it looks empty.
                if (position != 9) {
                    bg.setBackgroundResource(R.drawable.lock_bg_name)
                }
                if (position < 9) {
                    numberFg.text = "" + (position + 1)
                }
                if (position == 9) {
                    numberFg.text = ""
                }
                if (position == 10) {
                    numberFg.text = "0"
                }
                if (position == 11) {
                    numberFg.text = ""
                    val drawable: Drawable? = DensityUtil.getDrawable(R.drawable.lock_back, context)
                    if (drawable != null) {
                        val buttonDrawable = drawable
                        // setCompoundDrawables draws with the drawable's own bounds, so they are
                        // set to its intrinsic minimum size first or the icon would not show.
                        buttonDrawable.setBounds(
                            0, 0,
                            buttonDrawable.minimumWidth,
                            buttonDrawable.minimumHeight
                        )
                        //参数顺序为左上右下
                        numberFg.setCompoundDrawables(buttonDrawable, null, null, null)
                    }
                }
                return view
            }
        }
    }

    // ========================================================================
    // Data / state management
    // ========================================================================

    private fun onInitFinished() { }

    /** Save the new password to SharedPreferences, open the target activity if any, and finish */
    private fun savePassword(translateList: String?) {
        // Blocks any further taps, because the activity finishes right after saving.
        inputLocked = true
        // A null or empty string is never written, so a failed conversion leaves setup mode in
        // place for the next launch.
        if (!TextUtils.isEmpty(translateList)) {
            sp.edit().putString("lock_password", translateList).apply()
        }
        val extras = intent.extras
        if (extras != null) {
            val targetActivity = extras.getString("targetActivity", null)
            if (targetActivity != null) {
                try {
                    val intent = Intent()
                    intent.component = ComponentName(packageName, targetActivity)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                    // swallow
                }
            }
        }
        // Finishes without the exit animation, and unlocked stays false, so no locked app is
        // launched after a first-time setup.
        finish()
    }

    private fun setupPointIndicator() {
        pointLayout.removeAllViews()
        // Always four dots, matching the four-digit limit enforced in onKeyPressed.
        for (i in 0 until 4) {
            val point = ImageView(this)
            // -2 is WRAP_CONTENT for both width and height.
            val lp = LinearLayout.LayoutParams(-2, -2)
            if (i == 0) {
                lp.setMargins(0, 0, 0, 0)
            } else {
                // Every dot after the first gets a 36-pixel gap; on right-to-left layouts the
                // start margin is set as well, so the gap stays on the leading side.
                lp.setMargins(36, 0, 0, 0)
                if (DialogUtil.isRtl()) {
                    lp.setMarginStart(36)
                }
            }
            point.setLayoutParams(lp)
            point.setBackgroundResource(R.drawable.little_circle_select)
            // The enabled flag marks entered digits: refreshPoints enables one dot per digit, and
            // resetPointIndicator disables them all again.
            point.setEnabled(false)
            pointLayout.addView(point)
        }
    }

    // ========================================================================
    // Helper
    // ========================================================================

    private fun setupGridListener() {
        // Passes the activity into the companion handler, which reads and changes the activity's
        // input state directly.
        gridView.setOnItemClickListener { parent, view, position, id ->
            onKeyPressed(this, parent, view, position, id)
        }
    }

    companion object {
        private fun passwordStatusMap(activity: LockActivity): Map<String, String> {
            val sp = activity.sp
            return mapOf(
                "is_set_password" to
                    if (TextUtils.isEmpty(sp.getString("lock_password", null))) "no" else "yes"
            )
        }

        /**
         * Digit keys append to pwdList and redraw the dots; the fourth digit triggers either the
         * setup flow or the verify flow, and key 11 removes the last digit.
         */
        private fun onKeyPressed(activity: LockActivity, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            fun append(digit: Int): Int {
                activity.pwdList.add(activity.pwdList.size, digit)
                return digit
            }
            // Taps during any animation, or after saving, are dropped entirely, including
            // backspace.
            if (activity.inputLocked) return
            var filled = false
                // Positions 0–8 map to digits 1–9 and position 10 maps to 0; position 9 sets
                // nothing and is ignored.
                if (position < 9) {
                    append(position + 1)
                    filled = true
                } else if (position == 10) {
                    append(0)
                    filled = true
                }
                if (filled) {
                // Keeps pwdList at no more than four digits by undoing an append that would make a
                // fifth.
                if (activity.pwdList.size > 4) {
                    activity.pwdList.removeAt(activity.pwdList.size - 1)
                    return
                }
                activity.refreshPoints()
                if (activity.pwdList.size == 4) {
                    activity.pwd.delete(0, activity.pwd.length)
                    for (digit in activity.pwdList) {
                        activity.pwd.append("" + digit)
                    }
                    when (activity.lockMode) {
                        0 -> {
                            // Setting password: first 4 digits → checkPwdList
                            if (activity.checkPwdList.size != 4) {
                                var ci = 0
                                for (digit in activity.pwdList) {
                                    activity.checkPwdList.add(ci++, digit)
                                }
                                activity.pwdList.clear()
                            }
                            // On the confirmation round checkPwdList already holds four digits, so
                            // the copy above is skipped and pwdList still has four. Typing 1234
                            // again saves "1234"; typing 1235 clears checkPwdList, shows
                            // setting_error and starts over from the first entry.
                            if (activity.pwdList.size != 4) {
                                // First entry stored; ask for the confirmation
                                activity.showErrorAndReset(activity.getString(R.string.setting_pwd_two))
                            } else {
                                // The first string is taken before the second call reuses the pwd
                                // buffer; toString returns a separate String, so first is not
                                // changed by that reuse.
                                val first = activity.pwdToString(activity.checkPwdList)
                                val confirm = activity.pwdToString(activity.pwdList)
                                if (activity.isSamePassword(first, confirm)) {
                                    activity.savePassword(activity.pwdToString(activity.pwdList))
                                } else {
                                    activity.checkPwdList.clear()
                                    activity.showErrorAndReset(activity.getString(R.string.setting_error))
                                }
                            }
                        }
                        1 -> {
                            // Unlocking: compare with stored password
                            val saved = activity.sp.getString("lock_password", "")
                            if (activity.isSamePassword(saved, activity.pwdToString(activity.pwdList))) {
                                activity.unlocked = true
                                activity.unlockAndLaunch()
                            } else {
                                activity.showWrongPassword()
                            }
                        }
                    }
                }
                }
            // Backspace removes only digits of the current round. A first entry already stored in
            // checkPwdList stays in place, and an empty list is left unchanged.
            if (position == 11) {
                if (activity.lockMode == 0 && activity.checkPwdList.size != 4) {
                    activity.removeLastDigit(activity.pwdList)
                    activity.refreshPoints()
                } else {
                    activity.removeLastDigit(activity.pwdList)
                    activity.refreshPoints()
                }
            }
        }

        private fun loadAdThenStart(app: AppInfo, activity: LockActivity, startCallback: () -> Unit) {
            // The dialog is shown only when AppLauncher reports the package and uid as not
            // installed, and it is posted to the UI thread. startCallback then runs in either
            // case, on the thread that called this method.
            if (!AppLauncher.getInstance().isInstalled(app.packageName, app.uid)) {
                activity.runOnUiThread { showAdDialog(app, activity) }
            }
            startCallback()
        }

        private fun onBackClick(activity: LockActivity, view: View) {
            activity.finish()
        }

        private fun showAdDialog(app: AppInfo, activity: LockActivity) {
            // The dialog is marked running and does not dismiss itself; onStop dismisses it.
            StartAnimationDialog.getInstance().withDialogInfo(app)
                .setRunning(true).setAutoDismiss(false).showAnimationDialog(activity.context)
        }

        private fun launchTarget(activity: LockActivity, uid: Int, packageName: String?, path: String) {
            AppLauncher.getInstance().launch(
                activity.context,
                AppLauncher.Builder().setUid(uid).setPackageName(packageName).setPath(path)
            )
        }
    }

    /** Join the digits into a string using the shared pwd buffer; null for an empty list */
    private fun pwdToString(list: List<Int>?): String? {
        // Clears the shared pwd buffer first, so a null or empty list returns null and any earlier
        // buffer contents are lost.
        pwd.delete(0, pwd.length)
        if (list != null && list.isNotEmpty()) {
            for (digit in list) {
                pwd.append("" + digit)
            }
            return pwd.toString()
        }
        return null
    }

    /** True when both passwords are non-empty and equal */
    private fun isSamePassword(a: String?, b: String?): Boolean {
        // Example: ("", "") and (null, "1234") give false, while ("1234", "1234") gives true.
        if (!TextUtils.isEmpty(a) && !TextUtils.isEmpty(b)) {
            return a == b
        }
        return false
    }

    private fun removeLastDigit(list: ArrayList<Int>?) {
        // A null or empty list is left as it is, so backspace on no input does nothing.
        if (list != null && list.isNotEmpty()) {
            list.removeAt(list.size - 1)
        }
    }

    /**
     * Restores all four dots to the normal look and marks them as not entered.
     */
    private fun resetPointIndicator() {
        for (i in 0 until 4) {
            pointLayout.getChildAt(i).setBackgroundResource(R.drawable.little_circle_select)
            pointLayout.getChildAt(i).setEnabled(false)
        }
    }

    private fun refreshPoints() {
        resetPointIndicator()
        // Example: with two digits entered, dots 0 and 1 are enabled and dots 2 and 3 stay off.
        for (i in 0 until pwdList.size) {
            pointLayout.getChildAt(i).setEnabled(true)
        }
    }

    /**
     * Slide the keypad away, then slide it back
     * with a hint message.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun showErrorAndReset(hint: String) {
        // Input stays blocked through the slide-out and until resetInput's slide-in finishes.
        inputLocked = true
        // Rebuild the pwd buffer from the current input
        pwd.delete(0, pwd.length)
        for (digit in pwdList) {  // iterate over pwdList, not checkPwdList
            pwd.append("" + digit)
        }
        val slideOut = ObjectAnimator.ofFloat(
            middleLayout, "translationX", 0f, -getScreenDimension(0).toFloat()
        )
        // A factor of 3 starts slowly and speeds up sharply toward the end.
        slideOut.setInterpolator(AccelerateInterpolator(3f))
        slideOut.setDuration(500)
        slideOut.start()
        slideOut.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                resetInput(hint)
            }
        })
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun resetInput(txtHint: String?) {
        // A null or empty hint keeps the current text.
        if (!TextUtils.isEmpty(txtHint)) {
            mTvHint.text = txtHint
        }
        resetPointIndicator()
        // Clears only pwdList; checkPwdList keeps the first setup entry, which the confirmation
        // round relies on.
        pwdList.clear()
        val slideIn = ObjectAnimator.ofFloat(
            middleLayout, "translationX", getScreenDimension(0).toFloat(), 0f
        )
        slideIn.setInterpolator(AccelerateInterpolator(3f))
        slideIn.setDuration(500)
        slideIn.start()
        slideIn.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                inputLocked = false
            }
        })
    }

    private fun checkAndStart(app: AppInfo?, startCallback: () -> Unit) {
        // Without AppInfo nothing launches and adPending keeps its value, so unlockAndLaunch
        // finishes normally.
        if (app == null) return
        if (!arm64) {
            // The launch is handed to ThreadUtil.runAsync, and adPending is set after that call
            // returns, before unlockAndLaunch checks it.
            ThreadUtil.runAsync { loadAdThenStart(app, this, startCallback) }
            adPending = true
        } else {
            adPending = false
            startCallback()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the unlock flag so it cannot carry over from this instance.
        unlocked = false
    }

    override fun onStop() {
        super.onStop()
        // Removes any start dialog shown by loadAdThenStart when the activity leaves the screen.
        StartAnimationDialog.getInstance().dismissDialog()
        val fromShortcut = getIntent().getBooleanExtra("fromShortCut", false)
        // A shortcut launch or a pending start finishes the activity here, so it does not stay
        // behind the launched app; the isFinishing check avoids finishing twice.
        if ((fromShortcut || adPending) && !isFinishing) {
            finish()
        }
    }
}
