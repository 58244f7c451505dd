package com.melrorio.xime.service

/** 计算器激活时刷新计算器候选 */
class UpdateCalculatorCandidatesJob3(private val router: ImeKeyRouter) {
    /**
     * When the calculator is inactive this does nothing, so the existing candidates stay.
     */
    fun run() { if (router.service.calculatorEngine.isActive) router.updateCalculatorCandidates() }
}
