package com.melrorio.xime.speech

/**
 * ASR 后端接口（可插拔设计）
 *
 * 将不同的 ASR 实现统一为同一接口。
 */
interface AsrBackend {

    /**
     * 初始化识别器
     * @return 是否初始化成功
     */
    fun initialize(): Boolean

    /**
     * 开始监听
     * @return 是否成功开始
     */
    fun start(): Boolean

    /**
     * 停止监听
     */
    fun stop()

    /**
     * 处理音频数据
     *
     * @param buffer 音频数据缓冲区
     */
    fun processAudioChunk(buffer: ByteArray)

    /**
     * 释放所有资源
     */
    fun release()

    /**
     * 是否可用
     * @return true 如果可用，否则 false
     */
    val isAvailable: Boolean

    /**
     * 设置回调
     *
     * @param onResult 最终结果回调
     * @param onPartialResult 中间结果回调（可选）
     * @param onStateChange 状态变化回调
     * @param onError 错误回调
     */
    fun setCallbacks(
        onResult: (String) -> Unit,
        onPartialResult: ((String) -> Unit)? = null,
        onStateChange: (RecognitionState) -> Unit,
        onError: (String) -> Unit
    )

    /**
     * 取消本次录音
     */
    fun cancel()

    /**
     * 获取识别器名称
     */
    val name: String
}
