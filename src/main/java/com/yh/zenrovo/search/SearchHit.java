/*
 * A single keyword hit on a page, holding a position, the keyword and one "x y w h" string per
 * character. getBoundaryList and getBoundaries both return that same rects list.
 */
package com.yh.zenrovo.search;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 关键字在页面中的一次命中，rects 为各字的位置（x y w h）
 */
@Data
@Builder
public class SearchHit {

    private double x;

    private double y;

    private String keyword;

    private List<String> rects;

    public List<String> getBoundaryList() {
        return rects;
    }

    public List<String> getBoundaries() {
        return rects;
    }
}
