package com.yh.zenrovo.sign.cert;

import java.io.Serializable;

import lombok.Data;

/**
 * 印章数字证书信息
 *
 */
@Data
public class SealerCertInfo implements Serializable {

    /**
     * 印章制作者的数字证书版本
     */
    private String sealerVersion;

    /**
     * 印章制作者的数字证书序列号
     */
    private String sealerSerialNumber;
    /**
     * 印章制作者的数字证书签名算法
     */
    private String sealerAlgorithm;
    /**
     * 印章制作者的数字证书签名哈希算法
     */
    private String sealerHashAlgorithm;
    /**
     * 印章制作者的数字证书发行者
     */
    private String sealerIssuer;
    /**
     * 印章制作者的数字证书有效期起始时间
     */
    private String sealerValidStart;
    /**
     * 印章制作者的数字证书有效期终止时间
     */
    private String sealerValidEnd;
    /**
     * 印章制作者的数字证书持有者
     */
    private String sealerUser;
    /**
     * 印章制作者数字证书的公钥
     */
    private String sealerPublicKey;
}
