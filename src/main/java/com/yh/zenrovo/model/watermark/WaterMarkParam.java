package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.util.ImageHashUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Request-level parameters that are copied onto the text or image watermark by setWaterMarkParams.
 * When both are set, the text one takes priority in checkParams, getWaterMarkMD5 and
 * getWatermarkResIDKey.
 */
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
     * When a text watermark is present, the image watermark is never checked, even if it is also
     * set.
     */
    public boolean checkParams() {
        if (null == this.textWaterMark && null == this.imageWaterMark) {
            return false;
        } else if (null != this.textWaterMark) {
            // Null or empty content is rejected.
            return !StringUtils.isEmpty(this.textWaterMark.getContent());
        } else {
            // An image watermark needs image data, width and height.
            return null != this.imageWaterMark.getImageData() && null != this.imageWaterMark.getHeight() && null != this.imageWaterMark.getWidth();
        }
    }

    /**
     * Returns an empty string when neither watermark is set, rather than null.
     */
    public String getWaterMarkMD5() {
        if (null != this.textWaterMark) {
            return this.textWaterMark.getCacheKey();
        } else {
            return null != this.imageWaterMark ? this.imageWaterMark.getCacheKey() : "";
        }
    }

    /**
     * Pushes repeat, alpha and rotate onto both watermarks, overwriting whatever they held.
     * Position fields are copied only when a position is given, otherwise each watermark keeps its
     * own x, y and alignment.
     */
    public void setWaterMarkParams() {
        if (null != this.imageWaterMark) {
            // The primitive repeat is boxed, so the watermark never receives null here, but alpha
            // and rotate can be null if set so.
            this.imageWaterMark.setRepeat(this.repeat);
            this.imageWaterMark.setAlpha(this.alpha);
            this.imageWaterMark.setRotate(this.rotate);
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
     * For text this key is only the font name, so text marks with the same font share a key
     * regardless of content. For images it is a hash of the image data. Returns "" when there is
     * nothing to key on.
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

    public TextWaterMark getTextWaterMark() {
        return this.textWaterMark;
    }

    public ImageWaterMark getImageWaterMark() {
        return this.imageWaterMark;
    }

    public String getBusinessCode() {
        return this.businessCode;
    }

    public boolean isRepeat() {
        return this.repeat;
    }

    public Integer getAlpha() {
        return this.alpha;
    }

    public Integer getRotate() {
        return this.rotate;
    }

    public Position getPosition() {
        return this.position;
    }

    public boolean isAppend() {
        return this.append;
    }

    public Integer getWatermarkType() {
        return this.watermarkType;
    }

    public List<Integer> getIndexList() {
        return this.indexList;
    }

    public Set<Integer> getDelIndexList() {
        return this.delIndexList;
    }

    public void setTextWaterMark(TextWaterMark textWaterMark) {
        this.textWaterMark = textWaterMark;
    }

    public void setImageWaterMark(ImageWaterMark imageWaterMark) {
        this.imageWaterMark = imageWaterMark;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    public void setRotate(Integer rotate) {
        this.rotate = rotate;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public void setWatermarkType(Integer watermarkType) {
        this.watermarkType = watermarkType;
    }

    public void setIndexList(List<Integer> indexList) {
        this.indexList = indexList;
    }

    public void setDelIndexList(Set<Integer> delIndexList) {
        this.delIndexList = delIndexList;
    }

    /**
     * Defaults: empty business code, no repeat, alpha 204, rotate 0, no append, type 0, and an
     * empty delete set.
     */
    public WaterMarkParam() {
        this.businessCode = "";
        this.repeat = false;
        this.alpha = 204;
        this.rotate = 0;
        this.append = false;
        this.watermarkType = 0;
        // Starts as an empty set so callers can add to it without a null check; indexList has no
        // such default and stays null.
        this.delIndexList = new HashSet();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof WaterMarkParam)) {
            return false;
        } else {
            WaterMarkParam other = (WaterMarkParam)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isRepeat() != other.isRepeat()) {
                return false;
            } else if (this.isAppend() != other.isAppend()) {
                return false;
            } else {
                Object this$alpha = this.getAlpha();
                Object other$alpha = other.getAlpha();
                if (this$alpha == null) {
                    if (other$alpha != null) {
                        return false;
                    }
                } else if (!this$alpha.equals(other$alpha)) {
                    return false;
                }

                Object this$rotate = this.getRotate();
                Object other$rotate = other.getRotate();
                if (this$rotate == null) {
                    if (other$rotate != null) {
                        return false;
                    }
                } else if (!this$rotate.equals(other$rotate)) {
                    return false;
                }

                Object this$watermarkType = this.getWatermarkType();
                Object other$watermarkType = other.getWatermarkType();
                if (this$watermarkType == null) {
                    if (other$watermarkType != null) {
                        return false;
                    }
                } else if (!this$watermarkType.equals(other$watermarkType)) {
                    return false;
                }

                Object this$textWaterMark = this.getTextWaterMark();
                Object other$textWaterMark = other.getTextWaterMark();
                if (this$textWaterMark == null) {
                    if (other$textWaterMark != null) {
                        return false;
                    }
                } else if (!this$textWaterMark.equals(other$textWaterMark)) {
                    return false;
                }

                Object this$imageWaterMark = this.getImageWaterMark();
                Object other$imageWaterMark = other.getImageWaterMark();
                if (this$imageWaterMark == null) {
                    if (other$imageWaterMark != null) {
                        return false;
                    }
                } else if (!this$imageWaterMark.equals(other$imageWaterMark)) {
                    return false;
                }

                Object this$businessCode = this.getBusinessCode();
                Object other$businessCode = other.getBusinessCode();
                if (this$businessCode == null) {
                    if (other$businessCode != null) {
                        return false;
                    }
                } else if (!this$businessCode.equals(other$businessCode)) {
                    return false;
                }

                Object this$position = this.getPosition();
                Object other$position = other.getPosition();
                if (this$position == null) {
                    if (other$position != null) {
                        return false;
                    }
                } else if (!this$position.equals(other$position)) {
                    return false;
                }

                Object this$indexList = this.getIndexList();
                Object other$indexList = other.getIndexList();
                if (this$indexList == null) {
                    if (other$indexList != null) {
                        return false;
                    }
                } else if (!this$indexList.equals(other$indexList)) {
                    return false;
                }

                Object this$delIndexList = this.getDelIndexList();
                Object other$delIndexList = other.getDelIndexList();
                if (this$delIndexList == null) {
                    if (other$delIndexList != null) {
                        return false;
                    }
                } else if (!this$delIndexList.equals(other$delIndexList)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof WaterMarkParam;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Booleans contribute 79 for true and 97 for false, matching the boolean comparisons in
        // equals.
        result = result * 59 + (this.isRepeat() ? 79 : 97);
        result = result * 59 + (this.isAppend() ? 79 : 97);
        Object $alpha = this.getAlpha();
        result = result * 59 + ($alpha == null ? 43 : $alpha.hashCode());
        Object $rotate = this.getRotate();
        result = result * 59 + ($rotate == null ? 43 : $rotate.hashCode());
        Object $watermarkType = this.getWatermarkType();
        result = result * 59 + ($watermarkType == null ? 43 : $watermarkType.hashCode());
        Object $textWaterMark = this.getTextWaterMark();
        result = result * 59 + ($textWaterMark == null ? 43 : $textWaterMark.hashCode());
        Object $imageWaterMark = this.getImageWaterMark();
        result = result * 59 + ($imageWaterMark == null ? 43 : $imageWaterMark.hashCode());
        Object $businessCode = this.getBusinessCode();
        result = result * 59 + ($businessCode == null ? 43 : $businessCode.hashCode());
        Object $position = this.getPosition();
        result = result * 59 + ($position == null ? 43 : $position.hashCode());
        Object $indexList = this.getIndexList();
        result = result * 59 + ($indexList == null ? 43 : $indexList.hashCode());
        Object $delIndexList = this.getDelIndexList();
        result = result * 59 + ($delIndexList == null ? 43 : $delIndexList.hashCode());
        return result;
    }

    public String toString() {
        return "WaterMarkParam(textWaterMark=" + this.getTextWaterMark() + ", imageWaterMark=" + this.getImageWaterMark() + ", businessCode=" + this.getBusinessCode() + ", repeat=" + this.isRepeat() + ", alpha=" + this.getAlpha() + ", rotate=" + this.getRotate() + ", position=" + this.getPosition() + ", append=" + this.isAppend() + ", watermarkType=" + this.getWatermarkType() + ", indexList=" + this.getIndexList() + ", delIndexList=" + this.getDelIndexList() + ")";
    }
}
