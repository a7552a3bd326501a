/*
 * Carries the options for a split: a logical-split flag plus either an odd/even Scope or an
 * explicit array of page strings, each filled by its own constructor.
 */
package com.yh.zenrovo.common.model.param;

import lombok.Data;

import java.io.Serializable;

/**
 * 拆分参数对象
 */
@Data
public class SplitParam implements Serializable {

    /**
     * 是否逻辑拆分
     */
    private boolean isLogicSplit;

    /**
     * 逻辑拆分时的拆分范围枚举
     */
    private Scope scope;

    /**
     * 指定页码拆分，需要拆分的页数
     */
    private String[] pages;

    /**
     * 构造方法
     */
    public SplitParam(boolean isLogicSplit, Scope scope) {
        // This constructor leaves pages null, so a Scope-based split carries no page list.
        this.isLogicSplit = isLogicSplit;
        this.scope = scope;
    }

    /**
     * 构造方法
     */
    public SplitParam(boolean isLogicSplit, String[] pages) {
        this.isLogicSplit = isLogicSplit;
        this.pages = pages;
    }

    /**
     * 控制拆分的范围
     */
    public enum Scope {
        /**
         * 偶数
         */
        Even,
        /**
         * 奇数
         */
        Odd;
    }

}
