package com.yh.zenrovo.license;

import lombok.Data;

/**
 * 证书安装参数
 */
@Data
public class LicenseConfig {

    /**
     * 证书subject
     */
    private String subject;

    /**
     * 公钥别名
     */
    private String alias;

    /**
     * 访问公钥库的密码
     */
    private String storePassword;

    /**
     * 证书文件路径
     */
    private String licensePath;

    /**
     * 公钥资源名称
     */
    private String resourceName;
}
