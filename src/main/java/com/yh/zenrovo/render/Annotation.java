/*
 * Page annotation of path type, built with an all-zero boundary box and a drawing callback that
 * draws nothing.
 */
package com.yh.zenrovo.render;

import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.basicType.ST_Box;

/**
 * 页面批注；未指定区域时绘制时使用整个页面
 */
public class Annotation extends org.ofdrw.layout.edit.Annotation {

    public Annotation() {
        super(new ST_Box(0d, 0d, 0d, 0d), AnnotType.Path, ctx -> {
        });
    }
}
