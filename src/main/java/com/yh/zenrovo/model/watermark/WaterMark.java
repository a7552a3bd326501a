package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.common.enums.Align;

import java.io.Serializable;

/**
 * Base watermark holding position, alignment, alpha, rotation and repeat. It is Serializable, so
 * renaming or retyping fields affects stored or transferred forms.
 */
public class WaterMark implements Serializable {
    private Double x = 0.0D;
    private Double y = 0.0D;
    private String alignX;
    private String alignY;
    private Integer alpha;
    private Integer rotate;
    private Boolean repeat;

    /**
     * Multiplies x and y by scale in place; repeated calls compound. Example: x 10.0 with scale
     * 1.5 gives 15.0. A null x, y or scale throws NullPointerException.
     */
    public void setSize(Double scale) {
        this.x = x * scale;
        this.y = y * scale;
    }

    /**
     * Prefixes the business code; a null code yields the text "null" in the key.
     */
    public static String getWaterMarkKey(String businessCode) {
        return "WATER_MARK_KEY_" + businessCode;
    }
    /**
     * Produces exactly the same key as getWaterMarkKey for the same code, so print and normal
     * watermarks share one entry.
     */
    public static String getPrintWaterMarkKey(String businessCode){
        return "WATER_MARK_KEY_"+businessCode;
    }
    public static String getWaterMarkFidKey(String fid) {
        return "WATER_MARK_FID_KEY_" + fid;
    }

    /**
     * Unlike the other keys, there is no underscore before the fid, so the fid is appended
     * directly to the prefix.
     */
    public static String getWatermarkResIDMapKey(String fid) {
        return "WATERMARK_RES_ID_MAP_KEY" + fid;
    }

    /**
     * Defaults: both axes ABSOLUTE, alpha 204, no rotation, no repeat. WaterMarkParam uses the
     * same alpha and rotate defaults.
     */
    public WaterMark() {
        this.alignX = Align.ABSOLUTE.name();
        this.alignY = Align.ABSOLUTE.name();
        this.alpha = 204;
        this.rotate = 0;
        this.repeat = false;
    }

    public Double getX() {
        return this.x;
    }

    public Double getY() {
        return this.y;
    }

    public String getAlignX() {
        return this.alignX;
    }

    public String getAlignY() {
        return this.alignY;
    }

    public Integer getAlpha() {
        return this.alpha;
    }

    public Integer getRotate() {
        return this.rotate;
    }

    public Boolean getRepeat() {
        return this.repeat;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public void setY(Double y) {
        this.y = y;
    }

    public void setAlignX(String alignX) {
        this.alignX = alignX;
    }

    public void setAlignY(String alignY) {
        this.alignY = alignY;
    }

    public void setAlpha(Integer alpha) {
        this.alpha = alpha;
    }

    public void setRotate(Integer rotate) {
        this.rotate = rotate;
    }

    public void setRepeat(Boolean repeat) {
        this.repeat = repeat;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof WaterMark)) {
            return false;
        } else {
            WaterMark other = (WaterMark)o;
            // canEqual on the other object keeps equals symmetric when a subclass such as
            // TextWaterMark narrows equality.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$x = this.getX();
                Object other$x = other.getX();
                if (this$x == null) {
                    if (other$x != null) {
                        return false;
                    }
                } else if (!this$x.equals(other$x)) {
                    return false;
                }

                Object this$y = this.getY();
                Object other$y = other.getY();
                if (this$y == null) {
                    if (other$y != null) {
                        return false;
                    }
                } else if (!this$y.equals(other$y)) {
                    return false;
                }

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

                Object this$repeat = this.getRepeat();
                Object other$repeat = other.getRepeat();
                if (this$repeat == null) {
                    if (other$repeat != null) {
                        return false;
                    }
                } else if (!this$repeat.equals(other$repeat)) {
                    return false;
                }

                Object this$alignX = this.getAlignX();
                Object other$alignX = other.getAlignX();
                if (this$alignX == null) {
                    if (other$alignX != null) {
                        return false;
                    }
                } else if (!this$alignX.equals(other$alignX)) {
                    return false;
                }

                Object this$alignY = this.getAlignY();
                Object other$alignY = other.getAlignY();
                if (this$alignY == null) {
                    if (other$alignY != null) {
                        return false;
                    }
                } else if (!this$alignY.equals(other$alignY)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(Object other) {
        return other instanceof WaterMark;
    }

    /**
     * Uses the same fields as equals, so equal watermarks hash alike; a null field adds the
     * constant 43.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $x = this.getX();
        result = result * 59 + ($x == null ? 43 : $x.hashCode());
        Object $y = this.getY();
        result = result * 59 + ($y == null ? 43 : $y.hashCode());
        Object $alpha = this.getAlpha();
        result = result * 59 + ($alpha == null ? 43 : $alpha.hashCode());
        Object $rotate = this.getRotate();
        result = result * 59 + ($rotate == null ? 43 : $rotate.hashCode());
        Object $repeat = this.getRepeat();
        result = result * 59 + ($repeat == null ? 43 : $repeat.hashCode());
        Object $alignX = this.getAlignX();
        result = result * 59 + ($alignX == null ? 43 : $alignX.hashCode());
        Object $alignY = this.getAlignY();
        result = result * 59 + ($alignY == null ? 43 : $alignY.hashCode());
        return result;
    }

    public String toString() {
        return "WaterMark(x=" + this.getX() + ", y=" + this.getY() + ", alignX=" + this.getAlignX() + ", alignY=" + this.getAlignY() + ", alpha=" + this.getAlpha() + ", rotate=" + this.getRotate() + ", repeat=" + this.getRepeat() + ")";
    }
}
