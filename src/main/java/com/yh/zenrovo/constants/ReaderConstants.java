/*
 * Reader settings: a base DPI, base watermark width and height, prefixes for cache keys, font file
 * extensions and a debug flag. As interface fields, all are implicitly public, static and final.
 */
package com.yh.zenrovo.constants;

/**
 *
 * @Description 阅读器常量
 */
public interface ReaderConstants {
    /**
     * PC版DPI
     */
    int BASE_DPI = 96;
    /**
     * 项目中设定的水印图片的基础宽度
     */
    Double WATER_MARK_BASE_WIDTH = 210d;
    /**
     * 项目中设定的水印图片的基础高度
     */
    Double WATER_MARK_BASE_HEIGHT = 297d;

    /**
     * 阅读器页面水印缓存键值前缀
     */
    String WATER_MARK_KEY = "WATER_MARK_KEY_";
    /**
     * 阅读器打印水印缓存键前缀
     */
    String PRINT_WATER_MARK_KEY = "PRINT_WATER_MARK_KEY_";
    /**
     * 阅读器页面水印对应的文件ID键前缀
     */
    String WATER_MARK_FID_KEY = "WATER_MARK_FID_KEY_";
    
    /**
     * 水印图片id与渲染反馈的资源ID的对应关系
     */
    String WATERMARK_RES_ID_MAP_KEY = "WATERMARK_RES_ID_MAP_KEY";

    /**
     * 不可复制文件受保护的pdf文档信息
     */
    String PD_DOCUMENT_FID_KEY = "PD_DOCUMENT_FID_KEY_";
    
    /**
     * OFD转img防止重复转换
     */
    String OFD_TO_IMG_FID_KEY = "OFD_TO_IMG_FID_KEY_";
    
    /**
     * 文件内容存储key用于复制内容
     */
    String FILE_CONTENT_FID_KEY = "FILE_CONTENT_FID_KEY_";

    /**
     * Font file extensions, in lowercase and without a leading dot.
     */
    String FONT_PFB = "pfb";
    String FONT_TTF = "ttf";
    String FONT_OTF = "otf";
    String FONT_CFF = "cff";

    /**
     * Fixed at false; an interface field cannot be changed at run time.
     */
    boolean isDebug = false;
}
