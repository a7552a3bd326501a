package com.zenrovo.gentemplate;

/**
 * 本地授权库 yh_readerserver 的 JNI 接口声明（库本身不在本项目中，由 LicenseService 以 System.load 加载）
 */
public class FastConverJNI {

    /**
     * 获取本机机器码
     */
    public native String getMachineCode();

    /**
     * 根据授权名称与证书原文生成授权密钥
     */
    public native String generateLicence(String appName, String key);
}
