package com.melrorio.xime.service

/**
 * T9 部分上屏的片段。
 *
 * @property text 片段文本
 * @property pinyin 片段对应的拼音
 */
internal data class T9PartialSegment(val text: String, val pinyin: String)
