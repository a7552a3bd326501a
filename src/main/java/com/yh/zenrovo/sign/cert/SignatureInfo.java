package com.yh.zenrovo.sign.cert;

import java.io.Serializable;

import lombok.Data;

/**
 * 签名信息
 */
@Data
public class SignatureInfo implements Serializable {

    /**
     * 签名提供者信息
     */
    private String signatureProvider;

    /**
     * 签名者
     */
    private String signatureSigner;

    /**
     * 签名原文
     */
    private String signatureOriginal;

    /**
     * 签名值
     */
    private String signatureValue;
    /**
     * 签名方法
     */
    private String signatureMethod;
    /**
     * 签名时间
     */
    private String signatureDateTime;
    /**
     * 数据版本
     */
    private String signatureDataVersion;

    /**
     * 签名应用名称
     */
    private String signatureAppName;
    /**
     * 签名名称
     */
    private String signatureName;
    /**
     * 签名类型
     */
    private String signatureType;

    /**
     * 签名者证书信息
     */
    private SignerCertInfo signerCertInfo;
}
