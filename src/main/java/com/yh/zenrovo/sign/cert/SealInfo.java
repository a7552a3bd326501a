package com.yh.zenrovo.sign.cert;

import java.io.Serializable;

import lombok.Data;

/**
 * 电子印章信息
 */
@Data
public class SealInfo implements Serializable {

    /**
     * 印章id。印章编号
     */
    private String sealId;
    /**
     * 印章名
     */
    private String sealName;
    /**
     * 印章类型
     */
    private int puchSealType;
    /**
     * 印章对应的图像类型
     */
    private String sealImageType;
    /**
     * 印章图像
     */
    private String sealImage;
    /**
     * 印章图像的宽度
     */
    private String sealImageWidth;
    /**
     * 印章图像的高度
     */
    private String sealImageHeight;
    /**
     * 印章有效期起始时间
     */
    private String sealValidStart;
    /**
     * 印章有效期终止时间
     */
    private String sealValidEnd;
    /**
     * 印章创建日期
     */
    private String sealCreateDate;
    /**
     * 制章数据版本
     */
    private String sealDataVersion;

    /**
     * 印章VID
     */
    private String sealVid;
    /**
     * 印章制作者使用的数字证书签名算法
     */
    private String sealSignatureMethod;
    /**
     * 印章签名值
     */
    private String sealSignatureValue;
    /**
     * 印章制作者的数字证书信息
     */
    private SealerCertInfo sealerCertInfo;
}
