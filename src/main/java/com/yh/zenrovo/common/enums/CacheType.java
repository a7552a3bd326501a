/*
 * Lists ten kinds of conversion or processing operation as plain constants with no fields or
 * methods.
 */
package com.yh.zenrovo.common.enums;

public enum CacheType {
	PDF_TO_OFD, OFD_TO_PDF, OFD_TO_IMG, PDF_TO_IMG, OFD_PROCESS, PDF_PROCESS, HTML_TO_PDF, OFFICE_TO_PDF, OFFICE_TO_OFD, OCR;
}
