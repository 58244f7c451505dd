package com.melrorio.xime.calculator

/** Whether the calculator took a key; a taken key's text goes into the field as typed. */
sealed interface CalculatorRouteResult {
    data class Handled(val commitText: String) : CalculatorRouteResult
    data object NotHandled : CalculatorRouteResult
}
