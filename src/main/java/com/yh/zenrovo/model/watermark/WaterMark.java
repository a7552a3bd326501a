/*
 * Base position and appearance fields that TextWaterMark extends, plus static builders for cache
 * keys made by prefixing a ReaderConstants value to a business code or fid. The constructor sets
 * absolute alignment on both axes, alpha 204, rotate 0 and repeat false, and x and y start at 0.0.
 */
package com.yh.zenrovo.model.watermark;

import com.yh.zenrovo.common.enums.Align;
import com.yh.zenrovo.constants.ReaderConstants;

import java.io.Serializable;

import lombok.Data;

@Data
public class WaterMark implements Serializable {
    private Double x = 0.0D;
    private Double y = 0.0D;
    private String alignX;
    private String alignY;
    private Integer alpha;
    private Integer rotate;
    private Boolean repeat;

    /**
     * Multiplies in place, so repeated calls compound; a null x or y fails on unboxing.
     */
    public void setSize(Double scale) {
        this.x = x * scale;
        this.y = y * scale;
    }

    public static String getWaterMarkKey(String businessCode) {
        return ReaderConstants.WATER_MARK_KEY + businessCode;
    }
    /**
     * Returns exactly the same key as getWaterMarkKey for the same businessCode.
     */
    public static String getPrintWaterMarkKey(String businessCode){
        return ReaderConstants.WATER_MARK_KEY+businessCode;
    }
    public static String getWaterMarkFidKey(String fid) {
        return ReaderConstants.WATER_MARK_FID_KEY + fid;
    }

    public static String getWatermarkResIDMapKey(String fid) {
        return ReaderConstants.WATERMARK_RES_ID_MAP_KEY + fid;
    }

    public WaterMark() {
        this.alignX = Align.ABSOLUTE.name();
        this.alignY = Align.ABSOLUTE.name();
        this.alpha = 204;
        this.rotate = 0;
        this.repeat = false;
    }
}
