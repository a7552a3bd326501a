package com.yh.zenrovo.common.model.image;

import lombok.Data;

/**
 * @Description: 图片处理参数
 */
@Data
public class ImageParams {

    /**
     * 宽度（像素）
     */
    private int width;

    /**
     * 高度（像素）
     */
    private int height;

    /**
     * 分辨率
     * TIFF 默认72
     */
    private int dpi = 72;

    /**
     * 质量（1.0-0.0）
     * TIFF 默认为1.0
     */
    private float quality = 1.0F;

    /**
     * 图片格式
     * TIFF 默认为jpg
     */
    private String format = "jpg";

    /**
     * 是否转成 TIFF 格式
     */
    private boolean convertToTiff;

}
