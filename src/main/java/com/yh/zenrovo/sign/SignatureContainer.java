/*
 * Abstracts the signer: it supplies the signature algorithm OID, a digest engine, the seal bytes
 * and the provider details, and it signs a digest that has already been computed, using the given
 * algorithm id.
 */
package com.yh.zenrovo.sign;

import java.io.IOException;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface SignatureContainer {

    /**
     * 数字证书算法
     */
    ASN1ObjectIdentifier getSignAlgOID();

    /**
     * 摘要值计算工具
     */
    MessageDigest getDigestFnc();

    /**
     * 获取印章数据
     */
    byte[] getSeal() throws IOException;

    /**
     * 获取Provider信息
     */
    Provider getProvider();

    /**
     * 对数据进行签名
     */
    byte[] sign(byte[] digest,String algId) throws Exception;
}
