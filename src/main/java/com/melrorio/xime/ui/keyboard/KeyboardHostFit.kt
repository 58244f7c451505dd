package com.melrorio.xime.ui.keyboard

/**
 * Fits the keyboard content to the height the host gives the IME window.
 */
object KeyboardHostFit {
    /** Never shrink the content below this many dp (keeps a usable keyboard even on tiny hosts). */
    const val MIN_CONTENT_HEIGHT_DP = 120

    /**
     * The number of dp the content should use given the available host window and the chrome that
     * sits around it in the view hierarchy.
     *
     * @param requestedDp desired content height (dp).
     * @param hostHeightDp available host IME height (dp); `<= 0` = unknown (fall back to [requestedDp]).
     * @param reservedDp fixed chrome above/below the content in the host window, subtracted before the fit.
     * @param extraPanelDp additional non-content panel currently shown, subtracted so the content fills
     *   the window around it.
     */
    fun fitContentHeightDp(
        requestedDp: Int,
        hostHeightDp: Int,
        reservedDp: Int,
        extraPanelDp: Int = 0,
    ): Int {
        // An unknown host height skips both the cap and the floor.
        if (hostHeightDp <= 0) return requestedDp
        // Clamped at 0 so chrome taller than the host can't yield a negative budget; host 300,
        // reserved 40, panel 100 gives 160.
        val budget = (hostHeightDp - reservedDp - extraPanelDp).coerceAtLeast(0)
        // A request below 120 is never enlarged: requested 90 gives floor 90.
        val floor = minOf(requestedDp, MIN_CONTENT_HEIGHT_DP)
        // The floor is applied after the cap, so it wins: requested 250 with budget 60 returns
        // 120.
        return requestedDp.coerceAtMost(budget).coerceAtLeast(floor)
    }

    /** Whether the desired content won't fit the host window. */
    fun isHostConstrained(requestedDp: Int, hostHeightDp: Int): Boolean =
        hostHeightDp > 0 && requestedDp > hostHeightDp
}
