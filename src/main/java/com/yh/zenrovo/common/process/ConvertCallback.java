package com.yh.zenrovo.common.process;

/**
 *
 * @Description 转换回调接口
 */
public interface ConvertCallback {
    /**
     * 回调函数
     * @param progress 转换进度
     */
    void onProgress(int progress);
}
