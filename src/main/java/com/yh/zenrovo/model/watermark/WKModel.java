/*
 * Holds the watermark settings a client submits and copies them into a WaterMarkParam for further
 * processing.
 */
package com.yh.zenrovo.model.watermark;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 客户端提交的水印参数
 */
@Data
public class WKModel {

    private TextWaterMark textWaterMark;

    private ImageWaterMark imageWaterMark;

    private boolean repeat;

    private Integer alpha;

    private Integer rotate;

    /**
     * Starts as an empty Position, so conversion passes a non-null position unless a caller sets
     * it to null.
     */
    private Position position = new Position();

    private Integer watermarkType;

    private List<Integer> indexList;

    private Set<Integer> delIndexList;

    /**
     * Boxed alpha, rotate, watermarkType and delIndexList are copied only when non-null, so the
     * target keeps its own values for absent ones. indexList is copied even when null. A null
     * model throws NullPointerException.
     */
    public static WaterMarkParam convertToWaterMarkParam(WKModel model) {
        WaterMarkParam param = new WaterMarkParam();
        param.setTextWaterMark(model.getTextWaterMark());
        param.setImageWaterMark(model.getImageWaterMark());
        param.setRepeat(model.isRepeat());
        if (null != model.getAlpha()) {
            param.setAlpha(model.getAlpha());
        }
        if (null != model.getRotate()) {
            param.setRotate(model.getRotate());
        }
        param.setPosition(model.getPosition());
        if (null != model.getWatermarkType()) {
            param.setWatermarkType(model.getWatermarkType());
        }
        param.setIndexList(model.getIndexList());
        if (null != model.getDelIndexList()) {
            param.setDelIndexList(model.getDelIndexList());
        }
        return param;
    }
}
