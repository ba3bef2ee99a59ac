package app.disguise

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ExpressionEvaluatorTest {
    private fun eval(vararg cases: Pair<String, String?>) = cases.forEach { (expr, want) -> assertEquals(expr, want, ExpressionEvaluator.evaluate(expr)) }

    @Test
    fun precedenceAssociativityAndSigns() = eval(
        "12+3*4" to "24", "12+3×4" to "24", "(12+3)×4" to "60", "8−2−1" to "5", "8/2/2" to "2",
        "--3" to "3", "-2*3" to "-6", "2*(1+(2-1))" to "4",
    )

    @Test
    fun decimalsAndPercent() = eval(
        "2.5" to "2.5", ".5+1" to "1.5", "1÷3" to "0.33333333", "0.1+0.2-0.3" to "0", "50%" to "0.5", "200+10%" to "200.1",
    )

    @Test
    fun divisionByZeroIsErrorAndIncompleteInputIsNull() {
        eval("7/0" to "Error", "0÷0" to "Error")
        listOf("", "5+", "5.", "1.2.3", "(2", "2)", "*3", "()").forEach { assertNull(it, ExpressionEvaluator.evaluate(it)) }
    }
}
