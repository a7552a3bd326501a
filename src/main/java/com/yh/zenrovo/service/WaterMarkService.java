package com.yh.zenrovo.service;

import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.model.watermark.WaterMarkParam;

import java.nio.file.Path;
import java.util.List;

import org.dom4j.Element;

/**
 * 阅读服务水印
 */
public interface WaterMarkService {

    /**
     * 设置水印（uid为加密的文档标识）
     */
    void setWaterMark(String uid, WaterMarkParam waterMarkParam) throws Exception;

    /**
     * 当前全部水印的MD5
     */
    String getCurrentWaterMarkMD5(String uid) throws Exception;

    /**
     * 阅读水印参数转为版式水印
     */
    List<Watermark> convertWatermarkParams(List<WaterMarkParam> waterMarkParamList) throws Exception;

    /**
     * 生成页面的水印图层
     */
    Element createWatermarkLayerEle(String uid, Integer pageIndex, Integer docIndex) throws Exception;

    /**
     * 删除指定页面的水印（uid与页码均为加密值）
     */
    void removeWaterMark(String uid, String pages) throws Exception;

    /**
     * 生成带水印的下载文档
     */
    Path addWaterMark(String uid, boolean downloadWatermark) throws Exception;
}
