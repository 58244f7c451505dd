/*
 * Calls updateCalculatorCandidates only while service.calculatorEngine.isActive is true; otherwise
 * does nothing.
 */
package com.melrorio.xime.service

private fun ImeKeyRouter.updateCalculatorCandidatesIfActive() {
                if (service.calculatorEngine.isActive) updateCalculatorCandidates()
            }
