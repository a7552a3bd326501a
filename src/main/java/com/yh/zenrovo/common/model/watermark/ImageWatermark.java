/*
 * Describes an image watermark as ImageData holding the image bytes and format, an alpha of 0-255
 * defaulting to 204, and placement inherited from Watermark, which the constructors set through
 * the superclass setters.
 */
package com.yh.zenrovo.common.model.watermark;

import com.yh.zenrovo.common.enums.Align;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * With callSuper set, equality and hash codes also compare the inherited placement and page
 * fields.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ImageWatermark extends Watermark {

    /**
     * 图片数据
     */
    private ImageData imageData;

    /**
     * 透明度（0-255）
     * 默认 Integer alpha = 204;
     */
    private Integer alpha = 204;

    /**
     * Position fields not set here keep Watermark's defaults: x and y 0, both alignments ABSOLUTE.
     */
    public ImageWatermark(ImageData imageFile, int rotate, String[] pages){
        this.imageData = imageFile;
        super.setPages(pages);
        super.setRotate(rotate);
    }

    public ImageWatermark(ImageData imageFile, int rotate, String[] pages, double x, double y, Align alignX, Align alignY) {
        this.imageData = imageFile;
        super.setPages(pages);
        super.setRotate(rotate);
        super.setX(x);
        super.setY(y);
        super.setAlignX(alignX);
        super.setAlignY(alignY);
    }

    @Getter
    public static class ImageData {

        /**
         * 图片字节数据
         */
        private byte[] imageBytes;

        /**
         * 图片格式
         */
        private String format;

        public ImageData(byte[] imageBytes, String format) {
            this.imageBytes = imageBytes;
            this.format = format;
        }
    }

}
