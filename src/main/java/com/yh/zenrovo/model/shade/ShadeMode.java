package com.yh.zenrovo.model.shade;

import java.io.Serializable;

/**
 * Shade模式
 *
 */
public enum ShadeMode implements Serializable {

    /**
     * 关键字模式
     */
    KEYWORD,

    /**
     * TagName模式
     */
    TAG_NAME,

    /**
     * 坐标范围模式
     */
    BOUNDARY
}
