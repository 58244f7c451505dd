/*
 * Decodes a standard-alphabet Base64 string from the first script argument into unsigned bytes,
 * returning null whenever the text cannot be decoded.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.binding.FunctionBinding
import java.util.Base64

/** 工具绑定：不通过 varbag 的原始工具绑定（返回 `UByteArray?`）。 */

/** Base64 解码（标准字母表）；非法输入返回 null。 */
internal class Base64DecodeBinding(
    private val runtime: JsScriptRuntime,
) : FunctionBinding<UByteArray?> {
    override fun invoke(args: Array<Any?>): UByteArray? {
        val raw = runtime.str(args, 0).filterNot { it.isWhitespace() }
        // 自动补 '=' 容忍无填充
        val padded = when (raw.length % 4) {
            0 -> raw
            2 -> "$raw=="
            3 -> "$raw="
            else -> return null
        }
        return try {
            Base64.getDecoder().decode(padded).copyOf().asUByteArray()
        } catch (e: Exception) {
            null
        }
    }
}
