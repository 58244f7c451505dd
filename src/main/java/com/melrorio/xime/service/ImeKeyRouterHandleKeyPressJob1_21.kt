package com.melrorio.xime.service

private fun ImeKeyRouter.handleKeyPress_job1_21() {
                // Refreshes calculator candidates only while the calculator engine is active;
                // otherwise it does nothing.
                if (service.calculatorEngine.isActive) updateCalculatorCandidates()
            }
