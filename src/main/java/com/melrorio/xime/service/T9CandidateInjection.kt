package com.melrorio.xime.service

/**
 * T9 候选注入：锚点位置与候选快照。
 *
 * [anchorEngineIndex] 为锚点索引，可为空。
 */
internal data class T9CandidateInjection(
    val anchorEngineIndex: Int?,
    val snapshot: PluginCandidateSnapshot,
)
