/*
 * Holds one matched text string together with its boundary strings, which the search code fills
 * with one entry per character.
 */
package com.zenrovo.data;

import java.util.List;

public class KeywordInfo {
    public List<String> boundaryList;
    public String keyword;


    @Override
    public String toString() {
        return "KeywordInfo{" +
                "\nkeyword='" + keyword + '\'' +
                ",\nboundaryList=" + boundaryList +
                '}';
    }
}
