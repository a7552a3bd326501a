/*
 * Enumerates PDF parsing engines, each with an integer code and a label, and maps a code back to
 * its constant through a map filled once in a static block.
 */
package com.yh.zenrovo.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * PDF 解析引擎
 */
public enum PdfEngine {


    PDFBOX(0, "pdfbox"),
    /**
     * Both constants share the label pdfbox, so only the code tells them apart.
     */
    PDFBOX_OLD(1,"pdfbox"),
    ;
    private static final Map<Integer, PdfEngine> CODE_MAP = new HashMap<>();

    static {
        for (PdfEngine enumeration : PdfEngine.values()) {
            CODE_MAP.put(enumeration.getCode(), enumeration);
        }
    }

    private final int code;
    private final String meaning;

    PdfEngine(int code, String meaning) {
        this.code = code;
        this.meaning = meaning;
    }

    public static PdfEngine getEnum(Integer code) {
        // Returns null for a null or unknown code, because HashMap.get does.
        return CODE_MAP.get(code);
    }

    public int getCode() {
        return code;
    }

    public String getMeaning() {
        return meaning;
    }
}
