package com.yh.zenrovo.ofdspec;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * 签名列表 Signatures.xml（只用于判断是否存在）
 */
@XmlRootElement(name = "Signatures")
public class Signatures {
}
