/*
 * Accepts only the Handled variant of CalculatorRouteResult and commits its commitText through the
 * router's service.
 */
package com.melrorio.xime.service

import com.melrorio.xime.calculator.CalculatorRouteResult

/** 提交计算器路由结果的 CommitText */
class CommitRouteResultJob(private val router: ImeKeyRouter, private val routeResult: CalculatorRouteResult.Handled) {
    fun run() { router.service.commitText(routeResult.commitText) }
}
