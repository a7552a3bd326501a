package com.yh.zenrovo.ofdspec;

/**
 * 公共资源（结构与 Res 相同）
 */
public class PublicRes extends Res {
}
