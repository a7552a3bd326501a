package com.yh.zenrovo.ofdspec;

/**
 * 文档资源（结构与 Res 相同）
 */
public class DocumentRes extends Res {
}
