/*
 * Checks whether a path names something that exists on disk.
 */
package com.yh.zenrovo.ofd.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件工具类
 */
public class FileUtil {
    /**
     * 判断文件路径文件是否存在
     * @param filePath 文件路径
     *  @return 是否存在
     */
    public static boolean fileExists(String filePath) {
        // A null or empty path counts as missing and is never turned into a File; directories as
        // well as files count as existing.
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        final File left = new File(filePath);
        return left.exists();
    }
}
