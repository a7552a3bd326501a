/*
 * Collects the OFD namespace, the entry file name and the file and folder names for signature
 * parts, plus an enum that maps a signature node name to its type. SIGNATURES_FILE and
 * SIGNATURE_FILE are built from the element-name constants, so renaming either element also
 * renames its file.
 */
package com.yh.zenrovo.sign;

import org.dom4j.Namespace;

public class SignConstants {

    /**
     * 命名空间
     */
    public static final String NAMESPACE_URI = "http://www.ofdspec.org/2016";

    /**
     * OFD及签名使用的命名空间
     */
    public static final Namespace NAMESPACE = new Namespace("ofd", NAMESPACE_URI);

    /**
     * OFD入口文件名称
     */
    public static final String OFD_FILE = "OFD.xml";

    /**
     * 文档正文
     */
    public static final String DOC_BODY = "DocBody";

    /**
     * 文档根节点
     */
    public static final String DOC_ROOT = "DocRoot";

    /**
     * 签名
     */
    public static final String SIGNATURE = "Signature";

    public static final String SIGNATURES = "Signatures";

    public static final String SIGNS = "Signs";

    /**
     * 签名列表
     */
    public static final String SIGNATURES_FILE = SIGNATURES + ".xml";

    /**
     * 签名定义文件
     */
    public static final String SIGNATURE_FILE = SIGNATURE + ".xml";

    /**
     * 签名值文件
     */
    public static final String SIGNED_VALUE_FILE = "SignedValue.dat";

    /**
     * 签名文件夹前缀
     */
    public static final String SIGN_PREFIX = "Sign_";

    /**
     * 电子印章文件
     */
    public static final String SEAL_FILE = "Seal.esl";

    /**
     * 签名节点的类型
     */
    public enum SignNodeType{

        Seal,

        Sign;

        public static SignNodeType getInstance(String nodeName){
            // Null is turned into an empty string and other names are trimmed before the switch,
            // because a string switch on null would throw NullPointerException.
            nodeName = nodeName == null ? "" :  nodeName.trim();
            switch (nodeName) {
                case "Seal":
                // A missing or empty name falls back to Seal, so null, "" and " " all give Seal.
                case "":{
                    return SignNodeType.Seal;
                }
                case "Sign":{
                    return SignNodeType.Sign;
                }
                // Matching is case-sensitive: "seal" or "SIGN" reach this branch and throw
                // IllegalArgumentException.
                default:{
                    throw new IllegalArgumentException("未知的签名节点的类型：" + nodeName);
                }
            }
        }

    }

}
