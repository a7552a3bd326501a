/*
 * Shared application constants: a product code, a cipher key, a resource file name, an index
 * prefix, a temporary folder under the working directory and a UID key name. Two nested enums list
 * client types and progress states.
 */
package com.yh.zenrovo.constants;

/**
 *
 * @Description 应用常量
 */
public class AppConstants {
    /**
     * 文件加密产品代码
     */
    public static final String PRODUCT_CODE = "YHTECH_FK";
    /**
     * 加密文件时用的key
     */
    public static final String CIPHER_KEY = "CHANGE_ME_KEY_16";
    /**
     * 防伪标签公共资源反馈
     */
    public static final String SHADE_RES_FILE = "YH-ShadePublicRes.xml";
    /**
     * Lucene创建索引前缀
     */
    public static final String INDEX_PREFIX = "lucene-";
    /**
     * 临时目录
     */
    public static final String TEMP_PATH = System.getProperty("user.dir") + "/OFD_TEMP_PATH/";
    /**
     * UID Key
     */
    public static final String UID_KEY = "YH-UID";

    /**
     *
     * @Description 客户端类型
     */
    public enum ClientType {
        PC, MOBI
    }

    /**
     *
     * @Description 进度状态
     */
    public enum ProgressStatus {
        /**
         * ERROR uses -1, outside the 0 to 100 span of INIT and FINISHED.
         */
        INIT(0),// 初始化
        ERROR(-1),// 错误
        FINISHED(100);// 已完成

        /**
         * setValue changes the singleton constant, so a new value is seen everywhere that constant
         * is used.
         */
        private Integer value;

        ProgressStatus(Integer val) {
            this.value = val;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }
    }
}
