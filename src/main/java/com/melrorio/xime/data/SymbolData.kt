package com.melrorio.xime.data

/** A page of the symbol keyboard: its tab [name], an [id], and its [symbols]. */
data class SymbolCategory(val name: String, val id: String, val symbols: List<String>)

/** The symbol keyboard's categories, each written as one string of its symbols. */
object SymbolData {
    private fun category(name: String, id: String, symbols: String) =
        SymbolCategory(name, id, symbols.codePoints().toArray().map { String(Character.toChars(it)) })

    val categories: List<SymbolCategory> = listOf(
        category("中文", "chinese", "，。、；：？！…—·“”‘’（）《》〈〉【】「」『』〔〕～￥"),
        category("英文", "english", ",.;:?!'\"()[]{}<>@#$%^&*_-+=/\\|`~"),
        category("数学", "math", "+−×÷=≠≈±≤≥<>∞√∑∏∫∂∆∈∉∩∪⊂⊃∧∨¬∠⊥∥%‰°"),
        category("箭头", "arrows", "←↑→↓↔↕↖↗↘↙⇐⇑⇒⇓⇔➜➔"),
        category("序号", "numbers", "①②③④⑤⑥⑦⑧⑨⑩ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩ㈠㈡㈢㈣㈤"),
        category("特殊", "special", "★☆○●◎◇◆□■△▲▽▼※§№©®™♀♂✓✗♠♥♣♦"),
    )
}
