package com.yh.zenrovo.license;

import lombok.Data;

/**
 * 证书中的扩展校验信息（由TrueLicense从证书XML还原）
 */
@Data
public class LicenseCheckModel {

    /**
     * 授权密钥
     */
    private String fk;

    /**
     * 可打开次数限制
     */
    private Integer openLimit;
}
