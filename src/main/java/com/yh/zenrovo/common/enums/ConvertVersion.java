/*
 * Holds two constants with no fields or behaviour, so callers choose between them only by
 * identity.
 */
package com.yh.zenrovo.common.enums;

/**
 * pdf转ofd版本
 */
public enum ConvertVersion {
	PDF_TO_OFD_JAVA, PDF_TO_OFD_C, ;
}
