/*
 * Canvas that carries a sort number; the number is only stored here and is read by code that
 * orders page content.
 */
package com.yh.zenrovo.render;

/**
 * 带绘制顺序号的画布，页面内容按顺序号排列
 */
public class Canvas extends org.ofdrw.layout.element.canvas.Canvas {

    /**
     * Defaults to 0 until it is set.
     */
    private long sortNum;

    public Canvas(Double width, Double height) {
        super(width, height);
    }

    public Canvas(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    public long getSortNum() {
        return sortNum;
    }

    public void setSortNum(long sortNum) {
        this.sortNum = sortNum;
    }
}
