/*
 * Product features as bit flags matched against a license bitmask. Each code except ALL is a
 * single power of two, and ALL (268435455) has the low 28 bits set, so it covers every listed
 * flag.
 */
package com.yh.zenrovo.common.license;

public enum ProductFeature {
    ALL(268435455),
    FAST_CONVERT(1),

    OFD_TO_IMG(2),
    OCR(4),
    HTML_TO_PDF(8),
    SC_READER(16),
    DATA_DEEP_PROCESS(32),
    SIGNATURE(64),
    PDF_TO_OFD(128),

    IMAGE_TO_OFD(256),
    PACKAGING_TOOL(512),
    SIGNATURE_MIDDLEWARE(1024),
    OFFICE_TO_OFD_PRODUCT_TYPE(2048),
    OFD_MERGE_PRODUCT_TYPE(4096),

    DOC_TO_PDF(65536),
    XLS_TO_PDF(131072),
    PPT_TO_PDF(262144),
    OFD_TO_PDF(524288),
    PDF_TO_IMAGE(1048576),
    OFD_PROCESS(2097152),
    PDF_PROCESS(4194304),
    IMAGE_TO_PDF(8388608),
    ;

    private int code;

    private ProductFeature(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
