/*
 * Pure functions relating a selection change to the composing span, where negative positions mean
 * an invalid selection or no span.
 */
package com.melrorio.xime.service

/**
 * 选区变化时是否应中断当前合成：
 * 选区未变或新选区无效时不中断；无候选区或新选区超出候选区时中断。
 */
internal fun shouldBreakCompositionOnSelectionChange(
    oldSelStart: Int,
    oldSelEnd: Int,
    newSelStart: Int,
    newSelEnd: Int,
    candidatesStart: Int,
    candidatesEnd: Int,
): Boolean {
    if (oldSelStart == newSelStart && oldSelEnd == newSelEnd) return false
    if (newSelStart < 0 || newSelEnd < 0) return false
    // With no composing span, any valid selection change ends composition.
    if (candidatesStart < 0) return true

    // 选区落在 [candidatesStart, candidatesEnd]（含两端）内时视为仍在合成。
    return !(newSelStart >= candidatesStart && newSelEnd <= candidatesEnd)
}

/**
 * 移除输入框中的合成区后应恢复的光标位置；
 * 选区非光标、光标在合成区内部或合成区无效时返回 null。
 */
internal fun restoreCaretAfterInputBoxComposingRemoval(
    newSelStart: Int,
    newSelEnd: Int,
    candidatesStart: Int,
    candidatesEnd: Int,
): Int? {
    if (candidatesStart < 0 || candidatesEnd <= candidatesStart) return null
    if (newSelStart != newSelEnd) return null
    // A caret strictly inside the span is rejected, while carets on the edges are kept. For
    // example, with span 3..7, caret 5 gives null, caret 9 gives 9-4=5, and caret 3 gives 3.
    if (newSelStart > candidatesStart && newSelStart < candidatesEnd) return null

    // 光标位于合成区之后时需减去被移除的合成区长度。
    return if (newSelStart >= candidatesEnd) newSelStart - (candidatesEnd - candidatesStart) else newSelStart
}
