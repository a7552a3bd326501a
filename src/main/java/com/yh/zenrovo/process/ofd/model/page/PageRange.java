/*
 * Value object that pairs a file path with start and end page numbers.
 */
package com.yh.zenrovo.process.ofd.model.page;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 待转换文件的一段页码
 */
@Data
@AllArgsConstructor
public class PageRange {

    private String path;

    private int startPage;

    private int endPage;
}
