package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.constants.ReaderConstants;
import com.yh.zenrovo.util.YHHelp;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * Text watermark on top of the shared position, alpha, rotate and repeat fields; adds font, color,
 * content and an optional box size.
 */
public class TextWaterMark extends WaterMark {
    private String fontName = "宋体";
    private Double fontSize = 14D;
    /**
     * Color is kept as a space-separated triple of components; the default is 255 0 0.
     */
    private String color = "255 0 0";
    private String content;
    private Double width;
    private Double height;

    /**
     * Scales the font size along with the inherited x and y, so text keeps its size relative to
     * its position. Example: scale 2.0 turns the default 14.0 into 28.0.
     */
    @Override
    public void setSize(Double scale) {
        super.setSize(scale);
        // Throws NullPointerException if fontSize or scale is null. Width and height are not
        // scaled here.
        this.fontSize = this.getFontSize() * scale;
    }

    /**
     * 用于文字的缓存key
     * @return md5
     */
    public String getCacheKey() {
        // Builds the key from font, size, color, content and every inherited placement field, so a
        // change to any of them gives a new key. Width and height are left out, so two marks
        // differing only in box size share a key. A null field is concatenated as the text "null",
        // not skipped.
        String cacheStr = fontName + fontSize + color + content + this.getX() + this.getY() + this.getAlignX() + this.getAlignY() + this.getAlpha() + this.getRotate() + this.getRepeat();
        // Hashes the joined string as UTF-8 bytes, so the key is the same on any platform default
        // charset.
        return DigestUtils.md5DigestAsHex(cacheStr.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps font size and x from the width base to imageWidth, and y from the height base to
     * imageHeight. It rescales the current values in place, so calling it twice scales twice.
     */
    public void setWaterMarkScale(int imageWidth, int imageHeight, Integer baseDPI) {
        this.fontSize = YHHelp.convertUnitsWithRatio(this.getFontSize(), ReaderConstants.WATER_MART_BASE_WIDTH, imageWidth, baseDPI);
        this.setX(YHHelp.convertUnitsWithRatio(this.getX(), ReaderConstants.WATER_MART_BASE_WIDTH, imageWidth, baseDPI));
        this.setY(YHHelp.convertUnitsWithRatio(this.getY(), ReaderConstants.WATER_MART_BASE_HEIGHT, imageHeight, baseDPI));
    }

    public String getFontName() {
        return this.fontName;
    }

    public Double getFontSize() {
        return this.fontSize;
    }

    public String getColor() {
        return this.color;
    }

    public String getContent() {
        return this.content;
    }

    public Double getWidth() {
        return this.width;
    }

    public Double getHeight() {
        return this.height;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontSize(Double fontSize) {
        this.fontSize = fontSize;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    /**
     * Prints only this class's fields; the inherited placement fields do not appear.
     */
    public String toString() {
        return "TextWaterMark(fontName=" + this.getFontName() + ", fontSize=" + this.getFontSize() + ", color=" + this.getColor() + ", content=" + this.getContent() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ")";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TextWaterMark)) {
            return false;
        } else {
            TextWaterMark other = (TextWaterMark)o;
            // canEqual on the other object keeps equals symmetric with subclasses that override
            // canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else {
                Object this$fontSize = this.getFontSize();
                Object other$fontSize = other.getFontSize();
                if (this$fontSize == null) {
                    if (other$fontSize != null) {
                        return false;
                    }
                } else if (!this$fontSize.equals(other$fontSize)) {
                    return false;
                }

                Object this$width = this.getWidth();
                Object other$width = other.getWidth();
                if (this$width == null) {
                    if (other$width != null) {
                        return false;
                    }
                } else if (!this$width.equals(other$width)) {
                    return false;
                }

                Object this$height = this.getHeight();
                Object other$height = other.getHeight();
                if (this$height == null) {
                    if (other$height != null) {
                        return false;
                    }
                } else if (!this$height.equals(other$height)) {
                    return false;
                }

                Object this$fontName = this.getFontName();
                Object other$fontName = other.getFontName();
                if (this$fontName == null) {
                    if (other$fontName != null) {
                        return false;
                    }
                } else if (!this$fontName.equals(other$fontName)) {
                    return false;
                }

                Object this$color = this.getColor();
                Object other$color = other.getColor();
                if (this$color == null) {
                    if (other$color != null) {
                        return false;
                    }
                } else if (!this$color.equals(other$color)) {
                    return false;
                }

                Object this$content = this.getContent();
                Object other$content = other.getContent();
                if (this$content == null) {
                    if (other$content != null) {
                        return false;
                    }
                } else if (!this$content.equals(other$content)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof TextWaterMark;
    }

    public int hashCode() {
        int PRIME = 59;
        // Starts from the parent hash so that hashCode agrees with equals, which also compares the
        // inherited fields.
        int result = super.hashCode();
        Object $fontSize = this.getFontSize();
        result = result * 59 + ($fontSize == null ? 43 : $fontSize.hashCode());
        Object $width = this.getWidth();
        result = result * 59 + ($width == null ? 43 : $width.hashCode());
        Object $height = this.getHeight();
        result = result * 59 + ($height == null ? 43 : $height.hashCode());
        Object $fontName = this.getFontName();
        result = result * 59 + ($fontName == null ? 43 : $fontName.hashCode());
        Object $color = this.getColor();
        result = result * 59 + ($color == null ? 43 : $color.hashCode());
        Object $content = this.getContent();
        result = result * 59 + ($content == null ? 43 : $content.hashCode());
        return result;
    }
}
