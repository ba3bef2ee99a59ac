/*
 * Evaluates a calculator display string and returns a formatted number string, or null when the
 * input can't be evaluated. evaluate first maps display symbols to ASCII operators and rejects
 * unfinished input with isValidExpression. It then runs a recursive-descent Parser (expression,
 * term, factor) that computes a Double directly. formatNumber turns that Double into display text,
 * and any parse exception becomes null.
 */
package app.disguise

import java.util.Locale

object ExpressionEvaluator {

    fun evaluate(expression: String): String? {
        // Percent is rewritten as division by 100 in the text: "50%" becomes "50/100" = 0.5, and
        // "200+10%" becomes 200.1, not 220.
        val expr = expression
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace("%", "/100")
            .replace(" ", "")

        if (expr.isEmpty()) return null
        if (!isValidExpression(expr)) return null

        return try {
            val result = Parser(expr).parse()
            formatNumber(result)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Checks only the tail and the parenthesis counts, to reject input that is still being typed;
     * the parser catches the rest. For example, "3+" and "(2" fail, "2.5" passes, and "1.2.3"
     * fails.
     */
    private fun isValidExpression(expr: String): Boolean {
        val lastChar = expr.lastOrNull() ?: return false
        if (lastChar in "+-*/.(,") return false
        if (expr.count { it == '(' } != expr.count { it == ')' }) return false
        if (lastChar == ')') return true

        // Check the last number segment: present, no trailing separator, at most one separator
        val lastNum = expr.takeLastWhile { it.isDigit() || it == '.' || it == ',' }
        if (lastNum.isEmpty()) return false
        if (lastNum.endsWith('.') || lastNum.endsWith(',') || lastNum == "." || lastNum == ",") return false
        // A comma passes this check, but the parser consumes only digits and dots, so "1,5"
        // reaches the parser and ends as null.
        return lastNum.count { it == '.' || it == ',' } <= 1
    }

    private fun formatNumber(value: Double): String {
        // Division by zero gives Infinity or NaN, which is shown as "Error" rather than null.
        if (value.isNaN() || value.isInfinite()) return "Error"
        // Floating-point leftovers snap to zero; for example, 0.1+0.2-0.3 gives about 5.5e-17 and
        // prints "0".
        if (Math.abs(value) < 1e-12) return "0"
        // Whole values print without decimals, so 6.0 becomes "6"; values beyond Long range
        // saturate in toLong, fail this comparison and fall through to the decimal format.
        if (value == value.toLong().toDouble()) return value.toLong().toString()
        // Locale.US keeps '.' as the separator; the value is printed with eight decimals and
        // trailing zeros are trimmed, so 2.5 gives "2.5" and 1/3 gives "0.33333333".
        val formatted = "%.8f".format(Locale.US, value)
        return formatted.trimEnd('0').trimEnd('.').ifEmpty { "0" }
    }

    /**
     * expression = term {(+|-) term}; term = factor {(*|/) factor}; factor = sign factor |
     * (expression) | number. pos is the shared cursor, and each method leaves it just past what it
     * consumed.
     */
    private class Parser(private val input: String) {
        private var pos = 0

        fun parse(): Double {
            val result = parseExpression()
            // Leftover input fails the whole parse; for example, "2(3)" stops after 2 with "("
            // left over.
            if (pos < input.length) {
                throw IllegalStateException("Unexpected: ${input[pos]}")
            }
            return result
        }

        /**
         * No bounds check here; every caller tests pos < input.length first.
         */
        private fun peek(): Char = input[pos]

        private fun consume(c: Char): Boolean {
            if (pos < input.length && input[pos] == c) {
                pos++
                return true
            }
            return false
        }

        private fun parseExpression(): Double {
            // Applying each operator as soon as it is read makes subtraction left-associative:
            // "8-3-2" gives 3.
            var result = parseTerm()
            while (pos < input.length) {
                when (peek()) {
                    '+' -> { pos++; result += parseTerm() }
                    '-' -> { pos++; result -= parseTerm() }
                    else -> break
                }
            }
            return result
        }

        private fun parseTerm(): Double {
            // Products bind tighter than sums because each term is finished before parseExpression
            // continues: "2+3*4" gives 14.
            var result = parseFactor()
            while (pos < input.length) {
                when (peek()) {
                    '*' -> { pos++; result *= parseFactor() }
                    '/' -> { pos++; result /= parseFactor() }
                    else -> break
                }
            }
            return result
        }

        private fun parseFactor(): Double {
            // Unary signs recurse, so "--2" gives 2 and "-(1+2)" gives -3, and a sign applies
            // before * and /.
            if (consume('+')) return parseFactor()
            if (consume('-')) return -parseFactor()
            if (consume('(')) {
                val result = parseExpression()
                if (!consume(')')) throw IllegalStateException("Missing )")
                return result
            }

            val start = pos
            // Digits and dots are collected first, and the number's shape is checked afterwards.
            while (pos < input.length && (input[pos].isDigit() || input[pos] == '.')) {
                pos++
            }
            if (start == pos) throw IllegalStateException("Expected number")
            val numStr = input.substring(start, pos)
            // Rejects ".", "1." and "1.2.3", but accepts ".5" as 0.5.
            if (numStr.any { it.isDigit() } && !numStr.endsWith('.') && numStr.count { it == '.' } <= 1) {
                return numStr.toDouble()
            }
            throw IllegalStateException("Incomplete number")
        }
    }
}
