/*
 * Commits the association text. When the single-association setting is on, it first suppresses one
 * upcoming automatic prediction, so the suppression is in place before the commit triggers any
 * prediction.
 */
package com.melrorio.xime.service

import com.melrorio.xime.settings.SettingsPreferences

internal class CommitAssociation(
    private val router: ImeKeyRouter,
    private val association: String
) {
    suspend fun run() {
        val service = router.service
        // 单次联想模式：抑制下一次自动预测
        if (SettingsPreferences.isSingleAssociationMode(service)) {
            service.predictionManager.suppressNextPredictionOnce()
        }
        service.commitText(association)
    }
}
