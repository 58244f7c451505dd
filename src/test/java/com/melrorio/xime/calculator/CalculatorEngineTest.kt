/*
 * Drives CalculatorEngine one key at a time and checks which keys it takes, the value it reports,
 * and how backspace and reset clear that value.
 */
package com.melrorio.xime.calculator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorEngineTest {
    /**
     * Sends each character as its own one-character key.
     */
    private fun CalculatorEngine.type(text: String) = text.forEach { route(it.toString()) }

    @Test
    fun digitsStartAnExpressionWhoseValueFollowsPrecedence() {
        val calc = CalculatorEngine()
        // A leading + is refused while no expression is open.
        assertEquals(CalculatorRouteResult.NotHandled, calc.route("+"))
        calc.type("2+3×(4-1)/2")
        // Multiplication and division bind first: 3×(4-1)/2 is 4.5, and adding 2 gives 6.5.
        assertEquals("6.5", calc.result())
        calc.backspace()
        // Removing the closing parenthesis leaves an incomplete expression, which has no result.
        assertNull(calc.result())
        calc.reset()
        calc.type("12")
        // A bare number with no operator yields no result.
        assertNull(calc.result())
        assertEquals(CalculatorRouteResult.NotHandled, calc.route("a"))
        // A letter is refused, and afterwards the engine reports itself inactive.
        assertFalse(calc.isActive)
        calc.type("1/3")
        // The result is cut to twelve decimals, so 1/3 shows as 0.333333333333.
        assertEquals("0.333333333333", calc.result())
    }
}
