/*
 * Describes one page's results for a document and version. The search code reads fontNumber from
 * the index as the page's own character count, or sets it to the count of borrowed characters for
 * a next-page result.
 */
package com.zenrovo.data;

import java.util.List;

public class SearchResult {
    public int docIndex;
    public int version;

    public int pageIndex;
    public int fontNumber;
    public List<KeywordInfo> resultList;


    @Override
    public String toString() {
        return "SearchResult{" +
                "docIndex=" + docIndex +
                ", version=" + version +
                ", pageIndex=" + pageIndex +
                ", fontNumber=" + fontNumber +
                ", resultList=" + resultList +
                '}';
    }
}
