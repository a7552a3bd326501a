/*
 * Holds a text watermark's font, colour, content and size on top of the inherited position fields,
 * and rescales them. setSize multiplies the inherited x and y and the font size by one factor.
 * setWaterMarkScale instead converts font size and x against the base width and y against the base
 * height for a given image. getCacheKey hashes the fields that affect drawing into an MD5 hex
 * string.
 */
package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.constants.ReaderConstants;
import com.yh.zenrovo.util.YHHelp;

import java.nio.charset.StandardCharsets;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.util.DigestUtils;

@EqualsAndHashCode(callSuper=true)
@Data
public class TextWaterMark extends WaterMark {
    private String fontName = "宋体";
    private Double fontSize = 14D;
    private String color = "255 0 0";
    private String content;
    private Double width;
    private Double height;

    @Override
    public void setSize(Double scale) {
        super.setSize(scale);
        // Scaling is cumulative: two calls with scale 2 turn the default fontSize 14 into 56.
        this.fontSize = this.getFontSize() * scale;
    }

    /**
     * 用于文字的缓存key
     * @return md5
     */
    public String getCacheKey() {
        // width and height are not part of the key, and a null field is concatenated as the text
        // null.
        String cacheStr = fontName + fontSize + color + content + this.getX() + this.getY() + this.getAlignX() + this.getAlignY() + this.getAlpha() + this.getRotate() + this.getRepeat();
        return DigestUtils.md5DigestAsHex(cacheStr.getBytes(StandardCharsets.UTF_8));
    }

    public void setWaterMarkScale(int imageWidth, int imageHeight, Integer baseDPI) {
        // Each call converts the current values again, so a second call rescales already converted
        // numbers.
        this.fontSize = YHHelp.convertUnitsWithRatio(this.getFontSize(), ReaderConstants.WATER_MARK_BASE_WIDTH, imageWidth, baseDPI);
        this.setX(YHHelp.convertUnitsWithRatio(this.getX(), ReaderConstants.WATER_MARK_BASE_WIDTH, imageWidth, baseDPI));
        this.setY(YHHelp.convertUnitsWithRatio(this.getY(), ReaderConstants.WATER_MARK_BASE_HEIGHT, imageHeight, baseDPI));
    }
}
