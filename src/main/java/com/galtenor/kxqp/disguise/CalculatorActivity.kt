/*
 * Runs a working four-function calculator that also checks what is typed against a stored password
 * after every key except '=', opening MainActivity and closing itself once it matches. Each button
 * id maps to a Key in buttonActions. onKey applies that key to the expression buffer,
 * updateDisplay copies the buffer to the views and shows a live result, and tryUnlock runs last.
 * The showingResult flag is set by evaluate and is shared: while it is set, the result line is
 * frozen and unlocking is blocked until another key clears it. The keypad is sized once, after the
 * first layout pass.
 */
package com.galtenor.kxqp.disguise

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galtenor.kxqp.top.R
import com.galtenor.kxqp.ui.base.BaseFragmentActivity
import com.brabezo.home.grid.MainActivity
import analytics.Analytics
import app.disguise.CalculatorDisguise
import app.disguise.ExpressionEvaluator

/**
 * 计算器壳 - 伪装成计算器。
 * 输入作为表达式计算；每次按键（'=' 除外）后校验当前输入是否为密码，匹配则进入主界面。
 */
class CalculatorActivity : BaseFragmentActivity() {

    /** 键盘按键的语义 */
    private sealed class Key {
        /**
         * Digit and Op carry the exact text appended to the expression. The other keys are
         * singletons, so onKey can compare them with ==.
         */
        data class Digit(val value: String) : Key()
        data class Op(val value: String) : Key()
        data object Dot : Key()
        data object Eq : Key()
        data object Del : Key()
        data object Percent : Key()
        data object Paren : Key()
        data object Clear : Key()
    }

    /**
     * OPERATORS holds the same non-ASCII characters that Op keys insert ('−' is U+2212), so
     * isOperator never matches an ASCII '-'. buttonActions drives both setupButtons and
     * layoutKeypad, so a button missing from the map gets no click handler and no computed size.
     */
    companion object {
        /** 运算符字符 */
        private val OPERATORS = charArrayOf('+', '−', '×', '÷')

        /** 可显示的计算结果格式 */
        private val RESULT_PATTERN = Regex("-?\\d+(\\.\\d+)?")

        /** 按键按钮id -> 按键语义 */
        private val buttonActions = mapOf(
            R.id.btn_calc_c to Key.Clear, R.id.btn_calc_paren to Key.Paren,
            R.id.btn_calc_percent to Key.Percent, R.id.btn_calc_div to Key.Op("÷"),
            R.id.btn_calc_7 to Key.Digit("7"), R.id.btn_calc_8 to Key.Digit("8"),
            R.id.btn_calc_9 to Key.Digit("9"), R.id.btn_calc_mul to Key.Op("×"),
            R.id.btn_calc_4 to Key.Digit("4"), R.id.btn_calc_5 to Key.Digit("5"),
            R.id.btn_calc_6 to Key.Digit("6"), R.id.btn_calc_sub to Key.Op("−"),
            R.id.btn_calc_1 to Key.Digit("1"), R.id.btn_calc_2 to Key.Digit("2"),
            R.id.btn_calc_3 to Key.Digit("3"), R.id.btn_calc_add to Key.Op("+"),
            R.id.btn_calc_0 to Key.Digit("0"), R.id.btn_calc_dot to Key.Dot,
            R.id.btn_calc_del to Key.Del,
            R.id.btn_calc_eq to Key.Eq
        )

        fun start(context: Context) {
            context.startActivity(Intent(context, CalculatorActivity::class.java))
        }
    }

    /** 是否为运算符字符 */
    private fun Char.isOperator() = this in OPERATORS

    private lateinit var scrollExpression: ScrollView
    private lateinit var tvExpression: TextView
    private lateinit var tvResult: TextView
    private lateinit var layoutDisplay: LinearLayout
    private lateinit var layoutKeypad: LinearLayout
    /**
     * unlocked is set once the password matches; after that onKey ignores every key while the
     * activity finishes. showingResult is true only right after a successful '='. Every key except
     * Eq resets it, Clear included.
     */
    private var unlocked = false
    private var showingResult = false
    /** 是否已对按键盘按键区域做过自适应处理 */
    private var keypadLaidOut = false
    /**
     * The buffer is the only copy of the input; updateDisplay rebuilds both text views from it.
     */
    private val expression = StringBuilder()

    private fun updateDisplay() {
        val expr = expression.toString()
        tvExpression.text = expr
        updateResult(expr)
        // 输入增长时保持最新内容可见
        scrollExpression.post { scrollExpression.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * 对按键盘按键区域做自适应：按键大小随屏幕宽度缩放，并整体预算
     * 显示区 + 按键区 的高度不超过屏幕高度。
     */
    private fun layoutKeypad() {
        // keypadLaidOut is set only after sizing succeeds, so a zero-size pass retries through
        // post instead of being marked done.
        if (keypadLaidOut) return
        val root = findViewById<View>(android.R.id.content)
        val screenHeight = root.height
        val screenWidth = layoutKeypad.width
        if (screenHeight <= 0 || screenWidth <= 0) {
            // 尚未完成布局，稍后重试
            layoutKeypad.post { layoutKeypad() }
            return
        }

        val dp = resources.displayMetrics.density
        val minBtn = (48 * dp).toInt()
        val btnMarginMin = (2 * dp).toInt()
        val btnMarginMax = (6 * dp).toInt()

        // 预留的显示区高度：屏幕高度的约32%，但不少于120dp
        val displayHeight = (screenHeight * 0.32f).toInt()
            .coerceAtLeast((120 * dp).toInt())
        // 按键区可用高度需为屏幕高度减去显示区及对齐线，并按最小按键尺寸兜底
        val maxKeypadHeight = (screenHeight - displayHeight - (1 * dp).toInt())
            .coerceAtLeast(minBtn * 5)

        // 左右及顶部内边距
        val horizontalPadding = (12 * dp).toInt()
        val bottomPadding = (16 * dp).toInt()
        // 上下内边距之和
        val verticalPadding = horizontalPadding + bottomPadding

        // Five rows each add a top and bottom margin (10 margins). Four columns each add a left
        // and right margin (8 margins).
        fun keypadHeightOf(btnSize: Int, margin: Int): Int =
            verticalPadding + 5 * btnSize + 10 * margin

        fun buttonSizeByWidth(margin: Int): Int =
            ((screenWidth - horizontalPadding * 2 - 8 * margin) / 4).coerceAtLeast(minBtn)

        // 间距取每列可用宽度的 8%
        var finalMargin = ((screenWidth - horizontalPadding * 2) / 4 * 0.08f).toInt()
            .coerceIn(btnMarginMin, btnMarginMax)
        var finalSize = buttonSizeByWidth(finalMargin)

        // 若高度超出可用高度，等比例缩小按键尺寸（连同间距），保证完整显示
        if (keypadHeightOf(finalSize, finalMargin) > maxKeypadHeight) {
            // 5 行按键，每行约占 按键尺寸 × (1 + 2 × 8%)
            finalSize = ((maxKeypadHeight - verticalPadding) / (5 * (1 + 2 * 0.08f))).toInt().coerceAtLeast(minBtn)
            finalMargin = (finalSize * 0.08f).toInt().coerceIn(btnMarginMin, btnMarginMax)
            // The loop steps down one pixel at a time because margin truncation makes the
            // closed-form estimate inexact. It stops at minBtn even if the height budget is still
            // exceeded.
            while (keypadHeightOf(finalSize, finalMargin) > maxKeypadHeight && finalSize > minBtn) {
                finalSize--
                finalMargin = (finalSize * 0.08f).toInt().coerceIn(btnMarginMin, btnMarginMax)
            }
        }

        layoutDisplay.minimumHeight = displayHeight

        // The size is converted from pixels to dp and 32% of it is taken, clamped to 16–26sp. For
        // example, 70px at density 1 gives 22.4sp.
        val textSizeSp = (finalSize / dp * 0.32f).coerceIn(16f, 26f)

        // 行容器改为居中对齐，按键整行居中而非铺满屏幕宽度
        for (i in 0 until layoutKeypad.childCount) {
            (layoutKeypad.getChildAt(i) as? LinearLayout)?.gravity = Gravity.CENTER_HORIZONTAL
        }

        for (id in buttonActions.keys) {
            val tv = findViewById<TextView>(id)
            // Setting weight to 0 makes the fixed width take effect instead of stretching across
            // the row. The cast requires each button's parent to be a LinearLayout.
            tv.layoutParams = (tv.layoutParams as LinearLayout.LayoutParams).apply {
                width = finalSize
                height = finalSize
                weight = 0f
                leftMargin = finalMargin
                rightMargin = finalMargin
                topMargin = finalMargin
                bottomMargin = finalMargin
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        }

        // 按当前（可能被缩小的）按键尺寸计算左右内边距，使 4 个按键整体居中
        val spare = screenWidth - (4 * finalSize + 8 * finalMargin)
        val sidePad = (spare / 2).coerceAtLeast(horizontalPadding)
        layoutKeypad.setPadding(sidePad, horizontalPadding, sidePad, bottomPadding)
        keypadLaidOut = true
        layoutKeypad.requestLayout()
    }

    /** 当前输入为密码时解锁并进入主界面 */
    private fun tryUnlock() {
        // A result produced by '=' never unlocks, even if it equals the password; only typed input
        // is checked. Because tryUnlock runs after updateDisplay, the view already shows the final
        // key.
        if (showingResult) return
        val input = expression.toString()
        if (!CalculatorDisguise.checkPassword(this, input)) return
        unlocked = true
        Analytics.logEvent("da_incognito_unlock_success")
        MainActivity.start(this)
        finish()
    }

    /**
     * The result line is blanked before the checks, so a stale value disappears as soon as the
     * input becomes invalid. A null result, "Error", or any text not matching RESULT_PATTERN
     * leaves it blank.
     */
    private fun updateResult(expr: String) {
        if (expr.isEmpty()) {
            tvResult.text = ""
            return
        }
        // 已显示结果后保留，直到产生新的改变
        if (showingResult) return
        tvResult.text = ""
        // 仅在表达式含运算符时，合法且可计算才显示结果
        if (!hasOperator(expr)) return
        if (!isValidExpression(expr)) return
        val result = ExpressionEvaluator.evaluate(expr) ?: return
        if (result != "Error" && RESULT_PATTERN.matches(result)) {
            tvResult.text = result
        }
    }

    /** 输入小数点；当前数字段已含小数点时忽略 */
    private fun appendDot() {
        // The loop scans back to the last character that is neither a digit nor '.', keeping only
        // the current number. For example, "12+3.4" keeps "3.4", so the dot is ignored, while
        // "12+" keeps an empty segment and appends "0.".
        var current = expression.toString()
        for (i in current.lastIndex downTo 0) {
            val c = current[i]
            if (!c.isDigit() && c != '.') {
                current = current.substring(i + 1)
                break
            }
        }
        if (current.contains('.')) return
        if (expression.isEmpty() || expression.last().isOperator() || expression.last() == '(') {
            expression.append("0.")
        } else {
            expression.append('.')
        }
    }

    /** 输入运算符；末尾已是运算符时替换之，空表达式只接受负号 */
    private fun appendOperator(op: String) {
        // On empty input only "−" is accepted, so a negative first number can be typed. A trailing
        // operator is replaced: "5+" followed by × becomes "5×".
        if (expression.isEmpty()) {
            if (op == "−") {
                expression.append(op)
            }
            return
        }
        val last = expression.last()
        if (last.isOperator()) {
            expression.setCharAt(expression.length - 1, op[0])
        } else {
            expression.append(op)
        }
    }

    /** 输入括号：边界处开左括号，有未闭合的左括号时闭合，否则补乘号再开左括号 */
    private fun appendParen() {
        // Examples: "(2+3" has open 1 and close 0, ending in a digit, so ')' is appended. "5" with
        // balanced parentheses gets "×(", which adds an implicit multiplication.
        val open = expression.count { it == '(' }
        val close = expression.count { it == ')' }
        val last = expression.lastOrNull()
        if (expression.isEmpty() || last == null || last.isOperator() || last == '(') {
            expression.append('(')
        } else if (open > close) {
            expression.append(')')
        } else {
            expression.append("×(")
        }
    }

    /**
     * No checks are made here; digits and '%' are appended as they are.
     */
    private fun appendToken(token: String) {
        expression.append(token)
    }

    private fun setupButtons() {
        for ((id, key) in buttonActions) {
            findViewById<TextView>(id).setOnClickListener { onKey(key) }
        }
    }

    private fun clear() {
        expression.clear()
        showingResult = false
        tvResult.text = ""
        tvExpression.text = ""
    }

    /** 计算表达式并以结果替换之；无法计算时清空 */
    private fun evaluate() {
        // Invalid input wipes everything instead of showing an error. On success, the result
        // becomes the new expression, so further keys continue from it, and the result line is
        // blanked because the expression line now shows the value.
        val expr = expression.toString()
        if (expr.isEmpty()) return
        if (!isValidExpression(expr)) {
            clear()
            return
        }
        val result = ExpressionEvaluator.evaluate(expr)
        if (!result.isNullOrEmpty() && result != "Error" && RESULT_PATTERN.matches(result)) {
            expression.clear()
            expression.append(result)
            showingResult = true
            tvResult.text = ""
            return
        }
        clear()
    }

    /** 是否含运算符('+','−','×','÷' 或 '%') */
    private fun hasOperator(expr: String): Boolean {
        // 首位负号不算运算符
        val start = if (expr.startsWith("−") || expr.startsWith("-")) 1 else 0
        return expr.substring(start).any { it in charArrayOf('+', '−', '×', '÷', '%') }
    }

    /**
     * This is used both for the live result and for '='. Examples: "3+" fails on its last
     * character, "(1+2" fails the parenthesis count, and only the trailing number segment is
     * scanned for extra separators.
     */
    private fun isValidExpression(expr: String): Boolean {
        if (expr.isEmpty()) return false
        val last = expr.last()
        // 末尾不能是运算符、左括号或小数点/逗号
        if (last.isOperator() || last == '(' || last == '.' || last == ',') return false
        // 括号必须配对
        if (expr.count { it == '(' } != expr.count { it == ')' }) return false
        // 小数点/逗号：末尾数字段内只允许一个
        var number = expr
        for (i in expr.lastIndex downTo 0) {
            val c = expr[i]
            if (!c.isDigit() && c != '.' && c != ',') {
                number = expr.substring(i + 1)
                break
            }
        }
        if (number.endsWith('.') || number.endsWith(',')) return false
        return number.count { it == '.' || it == ',' } <= 1
    }

    private fun onKey(key: Key) {
        // Once unlocked, keys are dropped, so nothing changes the buffer after finish() has been
        // requested.
        if (unlocked) return
        when (key) {
            Key.Clear -> clear()
            // Del clears showingResult, so deleting from a shown result (for example, "15"
            // becoming "1") makes the input editable and able to unlock again.
            Key.Del -> {
                showingResult = false
                if (expression.isNotEmpty()) {
                    expression.deleteCharAt(expression.length - 1)
                }
            }
            Key.Paren -> {
                showingResult = false
                appendParen()
            }
            Key.Percent -> {
                showingResult = false
                appendToken("%")
            }
            Key.Dot -> {
                showingResult = false
                appendDot()
            }
            Key.Eq -> evaluate()
            is Key.Digit -> {
                showingResult = false
                appendToken(key.value)
            }
            is Key.Op -> {
                showingResult = false
                appendOperator(key.value)
            }
        }
        updateDisplay()
        // '=' is skipped, so the password can only come from keys typed directly.
        if (key != Key.Eq) {
            tryUnlock()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)
        Analytics.logEvent("da_show_calculator")
        // The lateinit views must be bound before setupButtons and updateDisplay, which both use
        // them. Sizing is posted so it runs after the first layout pass has given the views real
        // dimensions.
        scrollExpression = findViewById(R.id.scroll_calc_expression)
        tvExpression = findViewById(R.id.tv_calc_expression)
        tvResult = findViewById(R.id.tv_calc_result)
        layoutDisplay = findViewById(R.id.layout_calc_display)
        layoutKeypad = findViewById(R.id.layout_calc_keypad)
        tvExpression.includeFontPadding = false
        setupButtons()
        layoutKeypad.post { layoutKeypad() }
        updateDisplay()
    }
}
