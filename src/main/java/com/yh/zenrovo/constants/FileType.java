/*
 * Tells whether a source is given as an input stream or as a file path.
 */
package com.yh.zenrovo.constants;

/**
 *
 * @Description 文件类型
 */
public enum FileType {
    INPUT_STREAM,
    FILE_PATH
}
