package com.melrorio.xime.speech

import android.content.Context

/**
 * ASR 后端工厂
 *
 * 可插拔的语音识别后端抽象。
 */
object AsrBackendFactory {

    /**
     * 创建 ASR 后端
     * @param context 应用上下文
     * @return AsrBackend 实例
     */
    fun create(context: Context): AsrBackend {
        // Each call hands back whatever AsrSupport.create builds; this factory adds no caching,
        // checks or fallback of its own.
        return AsrSupport.create(context)
    }

    /**
     * 获取本地引擎名称
     */
    fun getLocalName(context: Context): String {
        return AsrSupport.getLocalName(context)
    }

    /**
     * 预热本地模型
     */
    fun warmup(context: Context) {
        AsrSupport.warmup(context)
    }

    /**
     * 释放模型资源
     */
    fun releaseModel() {
        AsrSupport.releaseModel()
    }
}
