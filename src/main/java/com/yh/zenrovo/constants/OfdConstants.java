/*
 * Holds shared settings and names: debug, strict-mode and verbose flags, a timeout, a compression
 * ratio, file-name prefixes built by joining a common prefix with a role word, and fixed XML tag
 * and file names. Every field is a compile-time constant except verbose, which is mutable global
 * state that any code can change at runtime.
 */
package com.yh.zenrovo.constants;


public class OfdConstants {

     /**
     * 调试模式开关
     */
     public static final boolean DEBUG = false;

    /**
     * 是否输出详细日志
     */
    public static boolean verbose = false;

    /**
     * OFD 严格模式开关
     */
    public static final boolean STRICT_MODE = false;

    /**
     * 公司前缀
     */
    public static final String COMPANY_PREFIX="acme";
    /**
     * 产品线代号
     */
    public static final String PRODUCT_NAME="SC-OFDSuite";

    /**
     * 字体文件前缀
     */
    public static final String FONT_FILE_PREFIX=COMPANY_PREFIX+"_"+"font_"; //acme_font_
    /**
     * 临时文件前缀
     */
    public static final String TEMP_FILE_PREFIX=COMPANY_PREFIX+"_"+"temp_"; //acme_temp_

    /**
     * 超时毫秒
     */
    public static final long TIMEOUT_MILLIS = 500;
    /**
     * 压缩比
     */
    public static final double COMPRESS_RATIO=0.9d;

    /**
     * The suffix starts with an underscore, so appending it to a base name gives names of the form
     * base_Content.dat.
     */
    public static final String CONTENT_DAT_SUFFIX = "_Content.dat";
    /*========================= 常量值 ========================*/
    /**
     * 信封文件名
     */
    public static final String ENVELOPE_FILE_NAME="Envelope.xml";


    /**
     * XML 节点/属性
     */
    public static final String PATH_TAG             = "Path";
    public static final String RECT_MASK_TAG        = "RectMask";
    public static final int MAX_COUNT = 10;

}
