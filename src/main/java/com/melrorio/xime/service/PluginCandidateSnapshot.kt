package com.melrorio.xime.service

/** 插件候选快照：候选词与注释。 */
internal data class PluginCandidateSnapshot(
    val text: String,
    val comment: String,
)
