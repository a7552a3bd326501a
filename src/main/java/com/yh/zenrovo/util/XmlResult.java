/*
 * Holds a file length, text and fk as strings; Lombok @Data generates the accessors.
 */
package com.yh.zenrovo.util;

import lombok.Data;

@Data
public class XmlResult {
    private String fileLength;
    private String text;
    private String fk;
}
