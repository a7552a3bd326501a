/*
 * Checks request parameters by AES-decrypting them. The timestamp must yield a non-blank id;
 * signatureValue, when present, is decrypted and discarded; algOID decryption errors are ignored.
 * The XmlResult is returned empty.
 */
package com.yh.zenrovo.service;

import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.XmlResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("yhSignatureValidatorService")

public class SignatureValidatorService {
    public XmlResult validate(String timestamp,String signatureValue,String algOID) throws Exception {
        XmlResult xmlResult = new XmlResult();
        String applicationId= AESUtil.decryptFromBase64ToString(timestamp,"YOUR-16-BYTE-KEY");
        if(StringUtils.isNotBlank(signatureValue)){
            AESUtil.decryptFromBase64ToString(signatureValue,"AES_KEY_16_BYTES");
        }
        try{
            AESUtil.decryptFromBase64ToString(algOID,"AES_KEY_16_BYTES");
        }catch (Exception e){}
        // A blank decryption result counts as a failure here, in the same way as an exception.
        if(StringUtils.isBlank(applicationId)){
            throw new RuntimeException("uid解密失败！");
        }

        return xmlResult;
    }
}
