/*
 * Holds a signer certificate's descriptive attributes as strings together with a seal record.
 * Lombok generates getters, setters, equals, hashCode and toString from every field, and
 * Serializable lets instances go through Java serialization.
 */
package com.yh.zenrovo.sign.cert;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 签名者证书信息
 */
@Data
@EqualsAndHashCode
public class SignerCertInfo implements Serializable {

    private String signerCertVersion; // 证书版本号
    private String signerCertSerialNumber; // 证书序列号
    private String signerCertAlgorithm; // 证书签名算法
    private String signerCertHashAlgorithm; // 证书hash算法
    private String signerCertIssuer; // 证书发行机构名称
    private String signerCertValidStart; // 证书有效期起始时间
    private String signerCertValidEnd; // 证书有效期终止时间
    private String signerCertSubject; // 证书主体名称
    private String signerCertPublicKey; // 签名者证书公钥
    private String certOwnerCode; // 证书持有人代码
    private String certOwnerName; // 证书持有人名称
    private SealInfo sealInfo; // 签章信息
}
