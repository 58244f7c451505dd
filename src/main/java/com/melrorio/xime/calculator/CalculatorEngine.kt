package com.melrorio.xime.calculator

import java.math.BigDecimal
import java.math.MathContext

/**
 * Follows arithmetic typed on the keyboard outside a composition: digits start an expression, operators
 * extend it, and its value is offered as a candidate.
 */
class CalculatorEngine {
    private val expression = StringBuilder()

    /** True while an expression is being typed. */
    val isActive: Boolean get() = expression.isNotEmpty()

    fun route(key: String): CalculatorRouteResult {
        val c = key.singleOrNull() ?: return reset()
        val starts = c.isDigit() || (c == '(' && !isActive)
        if (!starts && !(isActive && c in "0123456789.+-*/×÷()%")) return reset()
        expression.append(c)
        return CalculatorRouteResult.Handled(key)
    }

    /** Takes back the last typed character; false when none was typed. */
    fun backspace(): Boolean {
        if (!isActive) return false
        expression.setLength(expression.length - 1)
        return true
    }

    fun reset(): CalculatorRouteResult {
        expression.setLength(0)
        return CalculatorRouteResult.NotHandled
    }

    /** The expression's value, when it has an operator and is complete. */
    fun result(): String? {
        val text = expression.toString()
        if (text.none { it in "+-*/×÷%" }) return null
        return runCatching { Parser(text).parse() }.getOrNull()
            ?.round(MathContext(12))?.stripTrailingZeros()?.toPlainString()
    }

    private class Parser(private val s: String) {
        private var i = 0

        fun parse(): BigDecimal = expr().also { require(i == s.length) }

        private fun expr(): BigDecimal {
            var v = term()
            while (i < s.length && s[i] in "+-") v = if (s[i++] == '+') v + term() else v - term()
            return v
        }

        private fun term(): BigDecimal {
            var v = factor()
            while (i < s.length && s[i] in "*/×÷%") {
                val op = s[i++]
                val r = factor()
                v = when (op) {
                    '*', '×' -> v * r
                    '%' -> v.remainder(r)
                    else -> v.divide(r, MathContext.DECIMAL64)
                }
            }
            return v
        }

        private fun factor(): BigDecimal {
            if (i < s.length && s[i] == '-') { i++; return -factor() }
            if (i < s.length && s[i] == '(') {
                i++
                return expr().also { require(s[i++] == ')') }
            }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            return BigDecimal(s.substring(start, i))
        }
    }
}
