package com.yh.zenrovo.util;

import lombok.Data;

@Data
public class XMLResult {
    private String fileLength;
    private String text;
    private String fk;
}
