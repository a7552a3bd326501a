package com.yh.zenrovo.process.ofd.model.builder;

import com.yh.zenrovo.common.process.TempDirectory;
import com.yh.zenrovo.ofdspec.Annotations;
import com.yh.zenrovo.ofdspec.Attachments;
import com.yh.zenrovo.ofdspec.CustomTags;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.ofdspec.Res;

import java.io.OutputStream;

/**
 * ofd文档构造器，生成压缩包目的，写数据
 */
public class OFDDocBuilder {

    /**
     * 生成的文档入口
     */
    private OFD ofd;

    /**
     * 文档
     */
    private Document document;

    /**
     * 公共资源文件
     */
    private Res publicRes;

    /**
     * 文档资源文件
     */
    private Res documentRes;

    /**
     * 注释
     */
    private Annotations annotations;

    /**
     * 自定义元数据
     */
    private CustomTags customTags;

    /**
     * 附件
     */
    private Attachments attachments;

    /**
     * 暂存打包目录
     */
    private TempDirectory packager;

    /**
     * 构造方法
     *
     * @param docRoot 文档根目录
     */
    public OFDDocBuilder(String docRoot) {
        // Entries are staged in this directory until write packs them. customTags and attachments
        // start as null, unlike the other parts.
        this.packager = new TempDirectory(docRoot);
        this.ofd = new OFD();
        this.document = new Document();
        this.publicRes = new Res();
        this.documentRes = new Res();
        this.annotations = new Annotations();
    }

    /**
     * 获取文档入口
     *
     * @return 文档入口
     */
    public OFD getOfd() {
        return ofd;
    }

    /**
     * 设置文档入口
     *
     * @param ofd 文档入口
     */
    public void setOfd(OFD ofd) {
        this.ofd = ofd;
    }

    /**
     * 获取文档
     *
     * @return 文档
     */
    public Document getDocument() {
        return document;
    }

    /**
     * 设置文档
     *
     * @param document 文档
     */
    public void setDocument(Document document) {
        this.document = document;
    }

    /**
     * 获取公共资源文件
     *
     * @return 公共资源文件
     */
    public Res getPublicRes() {
        return publicRes;
    }

    /**
     * 设置公共资源文件
     *
     * @param publicRes 公共资源文件
     */
    public void setPublicRes(Res publicRes) {
        this.publicRes = publicRes;
    }

    /**
     * 获取文档资源文件
     *
     * @return 文档资源文件
     */
    public Res getDocumentRes() {
        return documentRes;
    }

    /**
     * 设置文档资源文件
     *
     * @param documentRes 文档资源文件
     */
    public void setDocumentRes(Res documentRes) {
        this.documentRes = documentRes;
    }

    /**
     * 获取注释
     * @return 注释
     */
    public Annotations getAnnotations() {
        return annotations;
    }

    /**
     * 设置注释
     * @param annotations 注释
     */
    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
    }

    /**
     * 获取自定义元数据
     * @return 自定义元数据
     */
    public CustomTags getCustomTags() {
        return customTags;
    }

    /**
     * 设置自定义元数据
     * @param customTags 自定义元数据
     */
    public void setCustomTags(CustomTags customTags) {
        this.customTags = customTags;
    }

    /**
     * 获取附件
     * @return 附件
     */
    public Attachments getAttachments() {
        return attachments;
    }

    /**
     * 设置附件
     * @param attachments 附件
     */
    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    /**
     * 写输出流流，合并打包
     *
     * @param out 输出流
     */
    public void write(OutputStream out) {
        try {
            // Packing is the last step, so everything must be added with addEntry before this
            // call; the true flag is passed through to TempDirectory.zipTo.
            packager.zipTo(out, true);
        } catch (Exception e) {
            // Checked failures are wrapped so callers need not declare them; the cause is kept.
            throw new RuntimeException("OFD文件合并打包异常，" + e.getMessage() + "！", e);
        }
    }

    /**
     * 添加打包条目路径与内容
     *
     * @param entryName 条目路径
     * @param entry 条目内容
     */
    public void addEntry(String entryName, Object entry) {
        // The entry name is the path inside the package, e.g. "Doc_0/Document.xml". How an entry
        // object is serialized is decided by TempDirectory.
        packager.write(entryName, entry);
    }

    /**
     * ofd暂存打包工具实例
     * @return ofd暂存打包工具实例
     */
    public TempDirectory getPackager() {
        return packager;
    }
}
