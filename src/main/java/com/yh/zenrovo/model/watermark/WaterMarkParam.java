/*
 * Request-level watermark settings: one text or image watermark plus shared repeat, alpha, rotate
 * and position values, with validation and key derivation. checkParams, getWaterMarkMD5 and
 * getWatermarkResIDKey look at the text watermark first and use the image one only when text is
 * null. setWaterMarkParams copies the shared settings into whichever watermarks are present.
 * Because the text cache key includes alpha, rotate, repeat and position, calling it before or
 * after getWaterMarkMD5 gives different keys.
 */
package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.util.ImageHashUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import org.springframework.util.StringUtils;

@Data
public class WaterMarkParam implements Serializable {
    private TextWaterMark textWaterMark;
    private ImageWaterMark imageWaterMark;
    private String businessCode;
    private boolean repeat;
    private Integer alpha;
    private Integer rotate;
    private Position position;
    private boolean append;
    private Integer watermarkType;
    private List<Integer> indexList;
    private Set<Integer> delIndexList;

    /**
     * Text wins when both are set: empty text content returns false even if the image data is
     * complete.
     */
    public boolean checkParams() {
        if (null == this.textWaterMark && null == this.imageWaterMark) {
            return false;
        } else if (null != this.textWaterMark) {
            return !StringUtils.isEmpty(this.textWaterMark.getContent());
        } else {
            // An image watermark passes only when its data, height and width are all non-null.
            return null != this.imageWaterMark.getImageData() && null != this.imageWaterMark.getHeight() && null != this.imageWaterMark.getWidth();
        }
    }

    public String getWaterMarkMD5() {
        if (null != this.textWaterMark) {
            return this.textWaterMark.getCacheKey();
        } else {
            // Returns an empty string when neither watermark is set.
            return null != this.imageWaterMark ? this.imageWaterMark.getCacheKey() : "";
        }
    }

    public void setWaterMarkParams() {
        if (null != this.imageWaterMark) {
            // Overwrites the watermark's own defaults; a null alpha or rotate here is copied down
            // as null.
            this.imageWaterMark.setRepeat(this.repeat);
            this.imageWaterMark.setAlpha(this.alpha);
            this.imageWaterMark.setRotate(this.rotate);
            // Position is optional; without it each watermark keeps its own alignment and
            // coordinates.
            if (null != this.position) {
                this.imageWaterMark.setAlignX(this.position.getAlignX());
                this.imageWaterMark.setAlignY(this.position.getAlignY());
                this.imageWaterMark.setX(this.position.getX());
                this.imageWaterMark.setY(this.position.getY());
            }
        }
        if (null != this.textWaterMark) {
            this.textWaterMark.setRepeat(this.repeat);
            this.textWaterMark.setAlpha(this.alpha);
            this.textWaterMark.setRotate(this.rotate);
            if (null != this.position) {
                this.textWaterMark.setAlignX(this.position.getAlignX());
                this.textWaterMark.setAlignY(this.position.getAlignY());
                this.textWaterMark.setX(this.position.getX());
                this.textWaterMark.setY(this.position.getY());
            }
        }

    }

    /**
     * Text marks key by font name, image marks by a hash of the image data, otherwise empty.
     */
    public String getWatermarkResIDKey() {
        if (null != textWaterMark) {
            return textWaterMark.getFontName();
        } else if (null != imageWaterMark && null != imageWaterMark.getImageData()) {
            return ImageHashUtil.imageHash(imageWaterMark.getImageData());
        } else {
            return "";
        }
    }

    public WaterMarkParam() {
        this.businessCode = "";
        this.repeat = false;
        this.alpha = 204;
        this.rotate = 0;
        this.append = false;
        this.watermarkType = 0;
        // delIndexList starts as an empty set, while indexList stays null until set.
        this.delIndexList = new HashSet();
    }
}
