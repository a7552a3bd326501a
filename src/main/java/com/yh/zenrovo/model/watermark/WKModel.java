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

    private Position position;

    private Integer watermarkType;

    private List<Integer> indexList;

    private Set<Integer> delIndexList;

    public static WaterMarkParam convertToWaterMarkParam(WKModel model) {
        WaterMarkParam param = new WaterMarkParam();
        param.setTextWaterMark(model.getTextWaterMark());
        param.setImageWaterMark(model.getImageWaterMark());
        param.setRepeat(model.isRepeat());
        param.setAlpha(model.getAlpha());
        param.setRotate(model.getRotate());
        param.setPosition(model.getPosition());
        param.setWatermarkType(model.getWatermarkType());
        param.setIndexList(model.getIndexList());
        if (null != model.getDelIndexList()) {
            param.setDelIndexList(model.getDelIndexList());
        }
        return param;
    }
}
