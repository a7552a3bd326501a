/*
 * Value object holding a font's ID, name, size and content hash string, with an all-arguments
 * constructor.
 */
package com.yh.zenrovo.process.ofd.model.writer;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 合并时已写入的字体（按内容摘要去重）
 */
@Data
@AllArgsConstructor
public class FontInfo {

    private Long id;

    private String name;

    private int size;

    private String hash;
}
