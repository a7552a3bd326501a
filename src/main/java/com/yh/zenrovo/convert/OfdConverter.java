/*
 * Collects the settings for a PDF to OFD conversion and hands itself to PdfToOfdConverter, which
 * does the work and writes to the given output stream. The settings are a base path, thread count,
 * options, timeout, password, render quality, sources and attachments. Callers add sources and set
 * options first, then call convert or convertWithCallback. The getters return the live lists, not
 * copies, so the worker sees everything added before the call.
 */
package com.yh.zenrovo.convert;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.enums.ConvertVersion;
import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.process.ConvertCallback;
import com.yh.zenrovo.convert.engine.worker.PdfToOfdConverter;
import com.yh.zenrovo.util.YHHelp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * OFD转换
 */
public class OfdConverter {

    private String sourcePath;
    /**
     * Stays 1 unless the two-argument constructor gets a positive count.
     */
    private int threadCount = 1;
    private Map<String, String> options;
    /**
     * The default of 600000 ms is ten minutes.
     */
    private long timeout = 600000L;
    private String password;
    private int quality = 100;
    private List<Object> sources = new ArrayList<>();
    private List<AttachmentModel> attachments = new ArrayList<>();
    /**
     * A relative library name chosen by operating system; the constructors prefix srcPath, so
     * "/opt/app" on Linux gives "/opt/app/libs/libyh_licence_verify.so".
     */
    private String licencePath =
            "libs/" + (YHHelp.isWindows() ? "yh_licence_verify.dll" :
                    "libyh_licence_verify.so");
    /**
     * Default engine unless setVersion replaces it.
     */
    private ConvertVersion version = ConvertVersion.PDF_TO_OFD_JAVA;
    private Logger logger = YHLoggerFactory.getLogger(OfdConverter.class);

    /**
     * 构造方法
     *
     * @param srcPath 源文件路径
     */
    public OfdConverter(String srcPath) {
        this.sourcePath = srcPath;
        // Field initializers run before the constructor body, so this sees the OS-specific
        // default.
        this.licencePath = srcPath + "/" + this.licencePath;
    }

    /**
     * 构造方法
     *
     * @param srcPath 源文件路径
     * @param threads 线程数
     */
    public OfdConverter(String srcPath, int threads) {
        this.sourcePath = srcPath;
        // Zero or negative values keep the default of 1.
        this.threadCount = threads > 0 ? threads : this.threadCount;
        this.licencePath = srcPath + "/" + this.licencePath;
    }

    /**
     * 转换
     *
     * @param output 输出流
     */
    public void convert(OutputStream output) {
        convertWithCallback(output, null);
    }

    /**
     * 带回调的转换
     *
     * @param output   输出流
     * @param callback 进度回调函数
     */
    public void convertWithCallback(OutputStream output, ConvertCallback callback) {
        // Each call builds a new worker from this object, so settings changed between calls apply
        // to the next conversion.
        PdfToOfdConverter converter = new PdfToOfdConverter(this);
        converter.setCallback(callback);
        converter.convert(output);
    }

    /**
     * 添加源文件
     *
     * @param source 源文件
     */
    public void addSource(Object source) {
        // Only null is rejected here; the object's type is not checked.
        if (null == source) {
            logger.error("源文件数据不可为空！");
            throw new RuntimeException("源文件数据不可为空！");
        }

        sources.add(source);
    }


    /**
     * 添加附件
     *
     * @param ofdAtt OFD附件实体信息
     */
    public void addAttachment(AttachmentModel ofdAtt) {
        // Only the attachment's stream is checked; a null ofdAtt fails on this call itself.
        if (null == ofdAtt.getInputStream()) {
            logger.error("附件数据不可为空！");
            throw new RuntimeException("附件数据不可为空！");
        }
        attachments.add(ofdAtt);
    }

    /**
     * 设置转换参数
     *
     * @param options 键值对形式的参数
     */
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    /**
     * 设置超时时间，单位：毫秒
     *
     * @param timeout 超时时间
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * 获取转换参数
     *
     * @return 键值对
     */
    public Map<String, String> getOptions() {
        return this.options;
    }

    /**
     * 获取超时时间
     *
     * @return 超时时间
     */
    public long getTimeout() {
        return this.timeout;
    }

    /**
     * 获取源文件
     *
     * @return 源文件
     */
    public List<Object> getSources() {
        return this.sources;
    }

    /**
     * 获取证书路径
     *
     * @return 证书路径
     */
    public String getSourcePath() {
        // Returns the constructor's srcPath, the same base used to build the library path.
        return this.sourcePath;
    }

    /**
     * 获取密码
     *
     * @return
     */
    public String getPassword() {
        // A password that is not set is reported as an empty string, never null.
        return null == password ? "" : password;
    }

    /**
     * 设置密码
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 获取渲染质量
     *
     * @return
     */
    public int getQuality() {
        return quality;
    }

    /**
     * 设置渲染质量
     *
     * @param quality
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * 获取附件
     *
     * @return
     */
    public List<AttachmentModel> getAttachments() {
        return this.attachments;
    }

    /**
     * 获取线程数
     *
     * @return
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * 设置版本
     *
     * @param version 转换版本
     */
    public void setVersion(ConvertVersion version) {
        this.version = version;
    }

    /**
     * 获取版本
     *
     * @return
     */
    public ConvertVersion getVersion() {
        return version;
    }
}
