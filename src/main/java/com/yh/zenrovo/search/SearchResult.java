/*
 * Search response for the reader: the page of the hits, each keyword with its boundary list, the
 * total count, and a map from page to the index its hits start at.
 */
package com.yh.zenrovo.search;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 阅读服务的搜索结果：命中的页面、各命中位置、总次数及各页命中序号的起点
 */
@Data
public class SearchResult {

    private int pageIndex;

    private List<Result> resultList;

    private int totalCount;

    private Map<Integer, Integer> pageKeywordIndexMap;

    @Data
    public static class Result {

        private String keyword;

        private List<String> boundaryList;
    }
}
