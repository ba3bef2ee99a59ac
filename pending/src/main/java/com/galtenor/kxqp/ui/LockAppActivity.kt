/*
 * Shows a four-digit PIN lock screen that either sets a new password or checks the saved one
 * before letting the user through. Taps on a twelve-cell keypad grid fill pwdList, which drives
 * the dot row. At four digits the entry is compared either with a first entry (setting mode) or
 * with the "lock_password" preference (login mode). A match saves the password and opens
 * targetActivity, or unlocks and launches the app named by the path extra. isAnimaStatus blocks
 * input while the slide, shake or split animations run, and needAnim decides whether the screen
 * finishes at once or in onStop.
 */
package com.galtenor.kxqp.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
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

import com.galtenor.kxqp.PlatSdk
import com.galtenor.kxqp.callback.VmResultCallback
import com.galtenor.kxqp.main.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.galtenor.kxqp.util.AppIconUtil
import com.galtenor.kxqp.util.CommonUtil
import com.galtenor.kxqp.util.LaunchWindowAnimation
import com.galtenor.kxqp.util.LogUtil
import com.galtenor.kxqp.util.ResourceUtilUser
import com.brabezo.u4t.epr54wtc.lkb63yt57mljw
import com.brabezo.u4t.epr54wtc.lla31wa47ckfe
import com.brabezo.u4t.epr54wtc.lur66dz53hnkk

import extension.asDrawable

/**
 * Input state lives in pwdList, checkPwdList and the shared pwd buffer, all recreated by initAll
 * on every create or new intent.
 */
class LockAppActivity : BaseFragmentActivity() {
    private var context: Context? = null
    private var mHelper: lur66dz53hnkk? = null

    private var mTvTitle: TextView? = null
    private var mRootView: View? = null

    /**
     * Set only after a correct login; endAnimal launches the target only when it is true, and
     * onDestroy clears it.
     */
    private var isSuccess = false     //进入成功
    /**
     * While true, keypad taps are ignored; errorAnimal and backAnimal set it back to false when
     * their animations end, while intentAnimal and endAnimal leave it set because the screen is
     * closing.
     */
    private var isAnimaStatus = false //是否在过度动画中 true 在动画中 false不在动画中
    /**
     * Stays -1 until initAll sets it to P_SET when no password is stored, or to P_LOGIN otherwise.
     */
    private var status = -1           //密码状态 是否是登录
    /**
     * Value 1 of the "from" extra selects the priv_sz title and lock_window image when no path
     * extra is given.
     */
    private var mFrom: Int = 0
    /**
     * Read from the "arm64" extra; selects the 64-bit branch in endAnimal and checkAnimation and
     * makes onCreate create and bind mHelper.
     */
    private var mArm64 = false        //是否是64进程
    /**
     * Set by checkAnimation; when false, endAnimal finishes right after starting the unlock
     * animation, and when true, the screen stays until onStop finishes it.
     */
    private var needAnim = false      //是否需要动画，如果再后台启动则不需要开启动画
    private var mIvLockImg: ImageView? = null

    /**
     * Shared scratch buffer; translateList clears and refills it on each call.
     */
    private var pwd: StringBuffer? = null       //实际的密码框
    /**
     * Digits entered so far, in tap order, never more than PASSWORD_NUM.
     */
    private var pwdList: ArrayList<Int?>? = null//存放密码的容器
    /**
     * In setting mode, holds the first four-digit entry until the confirmation entry is compared
     * with it.
     */
    private var checkPwdList: ArrayList<Int?>? = null   //校验密码的容器

    private var gridView: GridView? = null               //控制密码的容器

    private var mTvHint: TextView? = null                //上方提示字体控件
    private var pointLayout: LinearLayout? = null         //下面显示密码4位点点的容器
    private var topLayout: RelativeLayout? = null         //顶部容器
    private var bottomLayout: RelativeLayout? = null      //底部容器
    private var middleLayout: LinearLayout? = null        //中间容器

    /**
     * 忘记密码文字
     */
    private var mForgetText: TextView? = null

    /**
     * 存放key的键值对
     */
    private var sp: SharedPreferences? = null

    /**
     * Calls mHelper.bindService on the main looper; onCreate posts MSG_CONNECT64 only after
     * assigning mHelper, so the bind runs after onCreate returns.
     */
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_CONNECT64) {
                mHelper!!.bindService()
            }

        }
    }

    /**
     * 当前后按钮进行拦截时调用下面方法，这里回退后应该做处理
     */
    private val mBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            // With isSuccess false, endAnimal launches nothing and only plays the split animation;
            // since needAnim starts false, the screen also finishes.
            override fun handleOnBackPressed() {
                LogUtil.d(TAG, "mBackPressedCallback handleOnBackPressed: ")
                endAnimal()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        context = this
        mFrom = intent.getIntExtra("from", 0)
        //根布局
        mRootView = findViewById(R.id.lock_RelativeLayout1)
        mRootView!!.setBackgroundResource(R.drawable.lock_bg)

        mTvTitle = findViewById(R.id.tv_title)
        val bundle = intent.extras
        // A non-null path extra means a specific app is being unlocked, which hides the title and
        // shows that app's icon instead of a lock image.
        val path = if (bundle != null) {
            bundle.getString("path")
        } else {
            null
        }
        mArm64 = bundle?.getBoolean("arm64") == true
        val hasAppPath = path != null
        if (hasAppPath){
            mTvTitle!!.visibility = View.INVISIBLE
        }else if (mFrom == 1) {
            mTvTitle!!.setText(R.string.priv_sz)
        } else {
            mTvTitle!!.setText(R.string.security_lock)
        }
        mIvLockImg = findViewById(R.id.iv_lock_app_img)
        Log.d(TAG, "onCreate: path = $path")
        if (hasAppPath) {
            val iconPath = bundle?.getString("iconPath")
            val packageName = bundle?.getString("packageName")
            Log.d(TAG, "onCreate: iconPath = " + iconPath + " packageName = " + packageName)
            AppIconUtil.setUseAppIcon(context, iconPath, packageName, mIvLockImg)
        } else {
            if (mFrom == 1) {
                mIvLockImg!!.setImageResource(R.drawable.lock_window)
            } else {
                mIvLockImg!!.setImageResource(R.drawable.lock_lock)
            }
        }

        // initAll and the login check both read "lock_password" from this private preference file,
        // so it must be opened before initAll runs.
        sp = getSharedPreferences("lock_app", Context.MODE_PRIVATE)
        mForgetText = findViewById(R.id.forget_text)
        initAll()
        // mHelper is created and bound only here, for 64-bit launches; onNewIntent does not create
        // it.
        if (mArm64) {
            mHelper = lur66dz53hnkk.getInstance(
                context
            )
            mHandler.sendEmptyMessage(MSG_CONNECT64)
        }
        this.onBackPressedDispatcher.addCallback(mBackPressedCallback)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, in endAnimal, intentAnimal and onStop, see the
        // new extras.
        setIntent(intent)
        mFrom = this.intent.getIntExtra("from", 0)
        val bundle = intent.extras
        mArm64 = bundle?.getBoolean("arm64") == true
        val path = bundle?.getString("path")
        val hasAppPath = path != null
        if (hasAppPath){
            mTvTitle!!.visibility = View.INVISIBLE
        }else if (mFrom == 1) {
            mTvTitle!!.setText(R.string.priv_sz)
        } else {
            mTvTitle!!.setText(R.string.security_lock)
        }
        if (hasAppPath) {
            val iconPath = bundle?.getString("iconPath")
            val packageName = bundle?.getString("packageName")
            AppIconUtil.setUseAppIcon(context, iconPath, packageName, mIvLockImg)
        } else {
            if (mFrom == 1) {
                mIvLockImg!!.setImageResource(R.drawable.lock_window)
            } else {
                mIvLockImg!!.setImageResource(R.drawable.lock_lock)
            }
        }
        // Rebuilding everything resets the status, empties both digit lists and redraws the dots,
        // so a half-typed entry from the earlier intent is dropped.
        initAll()
    }

    /**
     * 初始化全部
     */
    private fun initAll() {
        // An absent or empty stored password selects setting mode; any other value selects login
        // mode, where the forget text is also underlined.
        if (TextUtils.isEmpty(sp!!.getString("lock_password", null))) {
            //没有密码，所以是第一次设置密码
            status = P_SET
        } else {
            //完成设置密码进行登录
            status = P_LOGIN
            //添加下划线
            mForgetText!!.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            //抗锯齿
            mForgetText!!.paint.isAntiAlias = true
        }
        pwdList = ArrayList()
        checkPwdList = ArrayList()
        pwd = StringBuffer()
        gridView = findViewById<View>(R.id.gridview_num) as GridView
        topLayout = findViewById<View>(R.id.top_layout) as RelativeLayout
        bottomLayout = findViewById<View>(R.id.bottom_layout) as RelativeLayout
        middleLayout = findViewById<View>(R.id.middle_layout) as LinearLayout
        val rlTitleRoot = findViewById<View>(R.id.rl_title_root)
        rlTitleRoot.setBackgroundColor(Color.TRANSPARENT)
        // The back icon closes the screen directly, without the unlock animation.
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        initTextHint()
        initAdapter()
        pointLayout = findViewById<View>(R.id.point_layout) as LinearLayout
        initPoint()
        initItemListener()
        initListener()
    }

    /**
     * 点击密码的监听事件
     */
    private fun initItemListener() {
        gridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (isAnimaStatus) {
                    return@OnItemClickListener
                }
                //getCount的第10位不处理
                if ((position < 9) || (position == 10)) {
                    if (position < 9) {
                        pwdList!!.add(pwdList!!.size, position + 1)
                    } else {
                        pwdList!!.add(pwdList!!.size, 0)
                    }
                    //应该有一个容量的上限， 超过容量上限 则不能输入
                    if (pwdList!!.size > PASSWORD_NUM) {
                        pwdList!!.removeAt(pwdList!!.size - 1)
                        return@OnItemClickListener
                    }
                    setPoint()
                    if (pwdList!!.size == PASSWORD_NUM) {
                        pwd!!.delete(0, pwd!!.length)
                        for (i in pwdList!!) {
                            pwd!!.append(i.toString() + "")
                        }
                        //密码第一次设置的时候需要再次设置一次  然后进入
                        if (status == P_SET) {
                            // On the first full entry, the digits are copied into checkPwdList and
                            // pwdList is emptied, so the size check below sees 0 and slides in the
                            // confirmation prompt. On the second entry, checkPwdList already holds
                            // four digits, so the copy is skipped and the two entries are
                            // compared.
                            if (checkPwdList!!.size != PASSWORD_NUM) {
                                //如果不等于4是第一次输入
                                var index = 0
                                for (integer in pwdList!!) {
                                    checkPwdList!!.add(index, integer)
                                    index++
                                }
                                pwdList!!.clear()
                            }
                            if (pwdList!!.size != PASSWORD_NUM) {
                                startAnimal(resources.getString(R.string.setting_pwd_two))
                            } else {
                                // translateList returns a new String built from the shared buffer,
                                // so checkPwd keeps its value after the second call reuses pwd.
                                val checkPwd: String? = translateList(checkPwdList)
                                val newpwd: String? = translateList(pwdList)
                                val isCheck: Boolean = checkPassword(checkPwd, newpwd)
                                //如果本次两次的密码一样
                                if (isCheck) {
                                    intentAnimal(newpwd)
                                    //进入下一步
                                } else {
                                    // Clearing checkPwdList makes the next entry count as a first
                                    // entry again; startAnimal's return slide empties pwdList.
                                    checkPwdList!!.clear()
                                    startAnimal(resources.getString(R.string.setting_error))
                                    //输入密码错误 退回第一次输入
                                }
                            }
                        } else if (status == P_LOGIN) {
                            //匹配登录密码的
                            val oldPwd: String? = sp!!.getString("lock_password", "")
                            val newpwd: String? = translateList(pwdList)
                            val isCheck: Boolean = checkPassword(oldPwd, newpwd)
                            if (isCheck) {
                                //成功后进入其他界面
                                isSuccess = true
                                endAnimal()
                            }else {
                                // A wrong PIN shakes the dot row in red and clears the entry,
                                // staying in login mode.
                                errorAnimal()
                            }
                        }
                    }
                }
                
                //回退
                if (position == 11) {
                    if (status == P_SET) {
                        if (checkPwdList!!.size != PASSWORD_NUM) {
                            passwordReback(pwdList)
                            setPoint()
                        } else {
                            passwordReback(pwdList)
                            setPoint()
                        }
                    } else {
                        passwordReback(pwdList)
                        setPoint()
                    }
                }
            }
    }

    /**
     * 密码正确，添加动画跳转到下一个activity
     * @param pwd
     */
    private fun intentAnimal(pwd: String?) {
        // Left set because the screen finishes below, so no further taps are handled.
        isAnimaStatus = true
        if (!TextUtils.isEmpty(pwd)) {
            sp!!.edit().putString("lock_password", pwd).apply()
        }

        //start target activity
        val bundle = intent.extras
        if (bundle != null) {
            // The target is looked up by class name inside this app's own package and started in a
            // new task; the lock screen finishes whether or not a target was given.
            val targetActivity = bundle.getString("targetActivity", null)
            if (targetActivity != null) {
                try {
                    val intent = Intent()
                    intent.component = ComponentName(packageName, targetActivity)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
        finish()
    }

    /**
     * 正确密码后后处理
     */
    private fun endAnimal() {
        // Launching happens only after a correct login; a back press reaches the same animation
        // with nothing launched.
        if (isSuccess) {
            val bundle = intent.extras
            if (bundle != null) {
                val path = bundle.getString("path")
                val pkg = bundle.getString("packageName")
                val uid = bundle.getInt("uid")
                val targetActivity = bundle.getString("targetActivity")
                // An app path takes priority over targetActivity. The app is started from the
                // checkAnimation callback, which is not called when searchEInfo returns null.
                if (path != null) {
                    val lCheckAnimation: VmResultCallback<Void?> = VmResultCallback<Void?> { it: Void? ->
                        if (mArm64) {
                            startGame64(pkg, uid, path)
                        } else {
                            PlatSdk.getInstance().startAppNew(
                                context, path, pkg, uid
                            )
                        }
                    }
                    checkAnimation(
                            InitialData.getInstance(context).searchEInfo(uid, pkg, mArm64),
                            lCheckAnimation
                    )
                } else if (targetActivity != null) {
                    try {
                        val intent = Intent()
                        val packageName = context!!.packageName
                        intent.component = ComponentName(packageName, targetActivity)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context!!.startActivity(intent)
                    } catch (e: Exception) {
                    }
                }
            }
        }

        //下锁界面动画
        isAnimaStatus = true
        // The top half slides up and the bottom half slides down by half the screen height while
        // the middle fades out, all over 550 ms. On a 2400-pixel-tall screen the halves move by
        // -1200 and +1200 pixels.
        val topAnimal = ObjectAnimator.ofFloat(
            topLayout, "translationY",
            0f, (-(getScreenSize(1) / 2)).toFloat()
        )
        topAnimal.duration = 550L
        val bottomAnimal = ObjectAnimator.ofFloat(
            bottomLayout, "translationY",
            0f, (getScreenSize(1) / 2).toFloat()
        )
        bottomAnimal.duration = 550L
        val alphaAnimal = ObjectAnimator.ofFloat(middleLayout, "alpha", 1.0f, 0.0f)
        alphaAnimal.duration = 550L
        val animalSet = AnimatorSet()
        animalSet.play(topAnimal).with(bottomAnimal).with(alphaAnimal)
        animalSet.start()
        // When needAnim is false, the screen finishes without waiting for the animation; when
        // true, it stays until onStop finishes it.
        if (!needAnim) {
            finish()
        }


        //动画与界面跳转时间不能忽略可以添加
        overridePendingTransition(0, R.anim.lock_alpha)
    }

    /**
     * Sends the launch to PermissionRequestActivity in the package formed by appending ".b64" to
     * this package name, so a.b becomes a.b.b64. The extras are type 2 plus the uid, path and pkg
     * values.
     */
    private fun startGame64(pkg: String?, uid: Int, path: String?) {
        val intent = Intent()
        intent.component =
            ComponentName(
                context!!.packageName + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity"
            )
        intent.setPackage(context!!.packageName + ".b64")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("type", 2)
        intent.putExtra("uid", uid)
        intent.putExtra("path", path)
        intent.putExtra("pkg", pkg)
        context!!.startActivity(intent)
    }

    /**
     * 请求失败启动动画
     * @param txtHint
     */
    private fun startAnimal(txtHint: String) {
        // Slides the middle section off to the left by the full screen width on a steep
        // accelerating curve over 500 ms; when it ends, backAnimal brings it back with the new
        // hint.
        isAnimaStatus = true
        pwd!!.delete(0, pwd!!.length)
        //这里是为了做一次效果，其实应该用动画形式去做一些什么，不过这里没办法，现将集合中的数据处理了再跟着一起跑后面动画
        for (integer in pwdList!!) {
            pwd!!.append(integer.toString() + "")
        }
        val animal = ObjectAnimator.ofFloat(
            middleLayout, "translationX",
            0f, (-getScreenSize(0)).toFloat()
        )
        animal.interpolator = AccelerateInterpolator(3f)
        animal.duration = 500L
        animal.start()
        animal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                backAnimal(txtHint)
            }
        })
    }

    /**
     * 密码错误退回将数据初始化
     * @param txtHint 提示
     */
    private fun backAnimal(txtHint: String) {
        // isShowTxtHint is true for an empty hint, so the hint text changes only when a non-empty
        // one is passed.
        val isShowTxtHint = TextUtils.isEmpty(txtHint)
        if (!isShowTxtHint) {
            mTvHint!!.text = txtHint
        }
        // Dots and digits are cleared while the section is off screen, before it slides back in
        // from the right edge.
        resetPoint() //直接恢复初始状态
        pwdList!!.clear()

        //这里需要注意一下从左边移动到右边  动态修改数据
        val bbbAnimal = ObjectAnimator.ofFloat(
            middleLayout, "translationX",
            getScreenSize(0).toFloat(), 0f
        )
        bbbAnimal.interpolator = AccelerateInterpolator(3f)
        bbbAnimal.duration = 500L
        bbbAnimal.start()
        bbbAnimal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Input is accepted again only once the return slide has ended.
                isAnimaStatus = false
            }
        })
    }

    /**
     * 错误的一个抖动，这里不是退回去
     */
    private fun errorAnimal() {
        isAnimaStatus = true
        errorPoint()
        // The four steps run in sequence, moving 0 to -14, -14 to 10, 10 to -14 and -14 back to 0
        // pixels, at 80 ms each for 320 ms in total.
        val aaalAnimal =
            ObjectAnimator.ofFloat(middleLayout, "translationX", 0f, -14f)
        aaalAnimal.duration = 80
        val aaarAnimal =
            ObjectAnimator.ofFloat(middleLayout, "translationX", -14f, 10f)
        aaarAnimal.duration = 80
        val aaaAnimal =
            ObjectAnimator.ofFloat(middleLayout, "translationX", 10f, -14f)
        aaaAnimal.duration = 80
        val goAnimal =
            ObjectAnimator.ofFloat(middleLayout, "translationX", -14f, 0f)
        goAnimal.duration = 80
        val moveerror = AnimatorSet()
        moveerror.play(aaarAnimal).after(aaalAnimal)
        moveerror.play(aaaAnimal).after(aaarAnimal)
        moveerror.play(goAnimal).after(aaaAnimal)
        moveerror.start()
        moveerror.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The digits are cleared and the dots reset only after the shake, so the red dots
                // stay visible throughout it.
                pwdList!!.clear()
                resetPoint()
                isAnimaStatus = false
            }
        })
    }

    /**
     * 初始化点点为errorID
     */
    private fun errorPoint() {
        // Only the filled dots, one per entered digit, switch to the error drawable.
        for (i in 0 until pwdList!!.size) {
            pointLayout!!.getChildAt(i).setBackgroundResource(R.drawable.little_circle_error)
        }
    }

    /**
     * 给点点设置
     */
    private fun setPoint() {
        // All dots are reset first and then one is enabled per entered digit, so a backspace also
        // disables the removed dot.
        resetPoint()
        for (i in 0 until pwdList!!.size) {
            pointLayout!!.getChildAt(i).isEnabled = true
        }
    }

    /**
     * 恢复无颜色点点
     */
    private fun resetPoint() {
        // Relies on initPoint having added exactly PASSWORD_NUM children to pointLayout.
        for (i in 0 until PASSWORD_NUM) {
            pointLayout!!.getChildAt(i).setBackgroundResource(R.drawable.little_circle_select)
            pointLayout!!.getChildAt(i).isEnabled = false
        }
    }

    /**
     * 初始化点点
     */
    private fun initPoint() {
        // Removing the old children first keeps the count at PASSWORD_NUM when initAll runs again
        // from onNewIntent.
        pointLayout!!.removeAllViews()
        for (i in 0 until PASSWORD_NUM) {
            val mpoint = ImageView(this)
            val p = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The first dot has no margin and each later one sits 36 pixels from its neighbour;
            // the same value is also set as the start margin in right-to-left layouts.
            if (i == 0) {
                p.setMargins(0, 0, 0, 0)
            } else {
                p.setMargins(36, 0, 0, 0)
                if (CommonUtil.isRTL) {
                    p.marginStart = 36
                }
            }
            mpoint.layoutParams = p
            mpoint.setBackgroundResource(R.drawable.little_circle_select)
            mpoint.isEnabled = false
            pointLayout!!.addView(mpoint)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the callback here stops it from outliving this activity in the dispatcher.
        isSuccess = false
        mBackPressedCallback.remove()
    }

    /**
     * 初始化提示语句
     */
    private fun initTextHint() {
        mTvHint = findViewById<View>(R.id.textview_hint) as TextView
        // Login mode starts with an empty hint, while setting mode prompts for the first entry.
        if (status == P_LOGIN) {
            mTvHint!!.text = ""
        } else {
            mTvHint!!.setText(R.string.setting_pwd)
        }
    }

    /**
     * 初始化数字控制器
     */
    private fun initAdapter() {
        val mAdapter: BaseAdapter = object : BaseAdapter() {
            override fun getCount(): Int {
                // Twelve cells: digits 1 to 9, a blank cell, 0 and backspace, matching the
                // positions handled in initItemListener.
                return 12
            }

            override fun getItem(position: Int): Any {
                return ""
            }

            override fun getItemId(position: Int): Long {
                return 0
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A new cell view is inflated on every call.
                val layout = ResourceUtilUser.getLayout(context, R.layout.pwd_item)
                var lockerPwdNumberFg =
                    layout.findViewById<TextView>(R.id.locker_pwd_number_fg)
                lockerPwdNumberFg.textSize = 28f
                val lockerNumberBg =
                    layout.findViewById<ImageView>(R.id.locker_pwd_number_bg)
                // Position 9 gets no key background, so it reads as an empty cell.
                if (position != 9) {
                    lockerNumberBg.setBackgroundResource(R.drawable.lock_bg_name)
                }
                //0~8
                if (position < 9) {
                    lockerPwdNumberFg.text = position + 1 + ""
                }
                //空
                if (position == 9) {
                    lockerPwdNumberFg.text = ""
                }
                //0
                if (position == 10) {
                    lockerPwdNumberFg.text = "0"
                }
                //回退键
                if (position == 11) {
                    lockerPwdNumberFg.text = ""
                    // The back icon gets bounds of its own minimum size, which
                    // setCompoundDrawables needs in order to draw it, and is placed at the left of
                    // the text.
                    val drawable = R.drawable.lock_back.asDrawable(context)
                    if (drawable != null) {
                        drawable.setBounds(
                            0, 0, drawable.minimumWidth,
                            drawable.minimumHeight
                        )
                        lockerPwdNumberFg.setCompoundDrawables(drawable, null, null, null)
                    }
                }
                return layout
            }
        }
        gridView!!.adapter = mAdapter
    }

    override fun onClick(view: View) {
    }

    /**
     * 回退密码
     * @param list 集合
     */
    private fun passwordReback(list: ArrayList<Int?>?) {
        // Backspace on an empty entry is a no-op instead of an index error.
        if (list == null || list.size == 0) return
        list.removeAt(list.size - 1)
    }

    private fun initListener() {}

    /**
     * 主要是用于密码校验
     * @param checkPwd 原密码
     * @param newinPwd 新输入密码
     * @return true表示匹配 false反之
     */
    private fun checkPassword(checkPwd: String?, newinPwd: String?): Boolean {
        // Returns false if either string is null or empty, otherwise true only on an exact match;
        // for example, "1503" against "1503" is true and "" against "" is false.
        return !TextUtils.isEmpty(checkPwd) && !TextUtils.isEmpty(
            newinPwd
        ) && checkPwd == newinPwd
    }

    /**
     * 将list中的数据转换成string
     * @param list
     */
    private fun translateList(list: MutableList<Int?>?): String? {
        // The shared buffer is cleared even when null is returned for a null or empty list.
        pwd!!.delete(0, pwd!!.length)
        if (list == null || list.size == 0) return null
        for (integer in list) {
            pwd!!.append(integer.toString() + "")
        }
        // toString copies the buffer, so the returned String is unaffected by later calls.
        return pwd.toString()
    }

    /**
     * 获取屏幕的尺寸了
     * @param whatSize 返回的尺寸为类型：如果是0则是宽度，1则是高度
     */
    private fun getScreenSize(whatSize: Int): Int {
        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val height = dm.heightPixels
        // Any value other than 0 returns the height.
        return if (whatSize == 0) width else height
    }
    
    /**
     * 从快捷方式进入或需要启动动画时，界面不可见后直接结束
     */
    override fun onStop() {
        super.onStop()
        // The launch animation dialog is dismissed whenever the screen stops; the screen also
        // finishes if it was opened from a shortcut or if needAnim is set.
        LaunchWindowAnimation.getInstance().disMissDialog()
        if (intent.getBooleanExtra("fromShortCut", false) || needAnim) {
            if (!this.isFinishing) {
                finish()
            }
        }
    }

    /**
     * "启动游戏动画"开启动画检测
     *
     * @param callback
     */
    private fun checkAnimation(
        eInfo: lla31wa47ckfe?,
        callback: VmResultCallback<Void?>
    ) {
        // A null eInfo returns without calling the callback, so endAnimal starts no app in that
        // case.
        if (eInfo == null) {
            return
        }
        Log.d(TAG, "checkAnimation")
        // For 32-bit launches the running check answers through a callback. The launch dialog is
        // shown only when running is false, not null, and the callback fires in either case.
        // needAnim is set to true right away, before the check answers.
        if (!mArm64) {
            PlatSdk.getInstance().checkIsRunningInThread(
                eInfo.appPackageName,
                eInfo.uid
            ) { running: Boolean? ->
                if (running != null && !running) {
                    val mStartAppAnimationDialog: LaunchWindowAnimation =
                        LaunchWindowAnimation.getInstance()
                            .setAppAnimationDialog(eInfo)
                            .setLaunchStatus(true)
                            .setPrivate(false)
                    mStartAppAnimationDialog.startAppAnimationDialog(context)
                }
                callback.onResult(null)
            }
            needAnim = true
        } else {
            // For 64-bit launches the check returns directly. A running app sets needAnim false,
            // so endAnimal finishes at once; otherwise needAnim is true. The callback runs in both
            // cases.
            if (lkb63yt57mljw.isRunning_64(
                    context,
                    eInfo.appPackageName,
                    eInfo.uid
                )
            ) {
                needAnim = false
                callback.onResult(null)
            } else {
                needAnim = true
                callback.onResult(null)
            }
        }
    }

    companion object {
        private const val MSG_CONNECT64 = 1
        private const val TAG = "LockAppActivity"
        /**
         * Length of every PIN; the dot row, the overflow check and the completion check all use
         * it.
         */
        private const val PASSWORD_NUM = 4
        /**
         * Values held by status: P_SET for first-time setup with confirmation, P_LOGIN for
         * checking the stored password.
         */
        private const val P_SET = 0
        private const val P_LOGIN = 1
    }
}
