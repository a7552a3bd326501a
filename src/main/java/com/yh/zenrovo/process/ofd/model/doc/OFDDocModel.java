/*
 * Reads one document out of an OFD zip package: callers fill the document, resource and table
 * fields through the Lombok-generated setters, then use the lookup methods to fetch fonts, media
 * and pages by numeric ID. Page and media lookups turn relative locations into zip entry names,
 * using prefix as the document's directory, and read those entries straight from the shared
 * ZipFile. readEntry is the common step that opens an entry and unmarshals its XML into the
 * requested class. The ID-keyed maps start empty, so lookups return null until a caller fills
 * them.
 */
package com.yh.zenrovo.process.ofd.model.doc;

import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.Page;
import com.yh.zenrovo.ofdspec.PageAnnot;
import com.yh.zenrovo.ofdspec.Pages;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.ofdspec.Signatures;
import lombok.Data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从ofd文件流读出
 */
@Data
public class OFDDocModel {

    /**
     * OFD文档根目录，
     * 通常是“Doc_N”，其中N为从0开始的数值，
     * 如“Doc_0“、“Doc_1”等
     */
    private String docRoot;

    /**
     * OFD文档根目录的前缀，通常为：
     * <p>
     * {{docRoot}/
     */
    private String prefix;

    /**
     * 文档入口
     */
    private Document document;

    /**
     * 公共
     */
    private Res publicRes;

    /**
     * 文档
     */
    private Res documentRes;

    /**
     * 字体表
     */
    private Map<Long, Res.Fonts.Font> fonts = new HashMap<>();

    /**
     * 绘制参数表
     */
    private Map<Long, Res.DrawParams.DrawParam> drawParamMap = new HashMap<>();

    /**
     * 多媒体表
     */
    private Map<Long, Res.MultiMedias.MultiMedia> multiMedias = new HashMap<>();

    /**
     * 复合图形单元表
     */
    private Map<Long, Res.CompositeGraphicUnits.CompositeGraphicUnit> compositeGraphicUnitMap = new HashMap<>();

    /**
     * 签章定义文件
     */
    private String signaturesPath;

    /**
     * 签章
     */
    private Signatures signatures;

    /**
     * 注释文件缓存
     */
    private Map<Long, PageAnnot> pageAnnotCache = new HashMap<>();

    /**
     * 附件文件缓存，一个页面对象对应一个附件内容对象
     */
    private Map<Long, AttachmentModel> attachmentModelCache = new HashMap<>();

    /**
     * 模板页缓存
     */
    private Map<Long, Page> templatePageCache = new HashMap<>();

    /**
     * OFD文件zip包，也可以说是OFD文件的逻辑视图，
     * 因为具体是不是文件也看zip的存储数据的类型，
     * zip文件的读与写作为流的读与写也是顺序的
     */
    private ZipFile zipFile;

    /**
     * 构造方法
     *
     * @param zipFile ofd文件zip包，也可以说是OFD文件的逻辑视图
     */
    public OFDDocModel(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * 获取字库
     *
     * @param fontId
     * @return
     */
    public Res.Fonts.Font getFont(long fontId) {
        // The map starts non-null, but the Lombok setter can replace it with null, so this guard
        // keeps the lookup from throwing.
        if (fonts == null) {
            return null;
        }
        return fonts.get(fontId);
    }

    /**
     * 获取多媒体资源
     *
     * @param resId
     * @return
     */
    public Res.MultiMedias.MultiMedia getMultiMedia(long resId) {
        if (multiMedias == null) {
            return null;
        }
        return multiMedias.get(resId);
    }

    /**
     * 获取部件流
     *
     * @param resId
     * @return
     */
    public InputStream openMediaStream(long resId) throws IOException {
        // Returns null at each step where the location cannot be resolved: unknown ID, no
        // MediaFile, or no matching zip entry.
        Res.MultiMedias.MultiMedia multiMedia = multiMedias.get(resId);
        if (multiMedia == null) {
            return null;
        }
        String mediaFile = multiMedia.getMediaFile();
        if (mediaFile == null) {
            return null;
        }
        String path = null;
        // A leading "/" marks a path from the package root, and zip entry names carry no leading
        // slash, so "/Doc_0/Res/a.png" becomes "Doc_0/Res/a.png".
        if (mediaFile.startsWith("/")) {
            path = mediaFile.substring(1);
        }
        if (path == null) {
            // 优先从文档资源文件（DocumentRes）中引用，其次为公共资源文件（PublicRes）
            if (documentRes != null) {
                String documentResBaseLoc = documentRes.getBaseLoc();
                // Appends a separator so the base and the file name join cleanly, e.g. prefix
                // "Doc_0/", base "Res" and file "a.png" give "Doc_0/Res/a.png".
                if (documentResBaseLoc != null && !documentResBaseLoc.endsWith("/")) {
                    documentResBaseLoc += "/";
                }
                path = prefix + (documentResBaseLoc != null ? documentResBaseLoc : "") + mediaFile;
            }
            // Whenever documentRes is set, the branch above always yields a path, so publicRes is
            // used only when there is no documentRes.
            if (path == null && publicRes != null) {
                String publicResBaseLoc = publicRes.getBaseLoc();
                if (publicResBaseLoc != null && !publicResBaseLoc.endsWith("/")) {
                    publicResBaseLoc += "/";
                }
                path = prefix + (publicResBaseLoc != null ? publicResBaseLoc : "") + mediaFile;
            }
        }
        if (path == null) {
            return null;
        }
        ZipEntry zipEntry = zipFile.getEntry(path);
        if (zipEntry == null) {
            return null;
        }
        return zipFile.getInputStream(zipEntry);
    }

    /**
     * 根据页面ID获取页面实例
     *
     * @param pageId
     * @return
     */
    public Page getPageById(long pageId) throws IOException {
        // Requires document, with its Pages element, to be set before the call; pages are matched
        // by ID in declaration order, and the first match is read.
        for (Pages.Page page : this.getDocument().getPages().getPage()) {
            if (page.getID() == pageId) {
                String path = resolvePath(this.getPrefix(), page.getBaseLoc());
                return this.readEntry(Page.class, path);
            }
        }
        // No page declares this ID.
        return null;
    }

    /**
     * 加载全部页面
     *
     * @return
     */
    public List<Page> loadAllPages() throws IOException {
        List<Page> result = new ArrayList<>();
        // Pages are read and added in declaration order; a declared page whose entry is missing
        // adds a null element rather than being skipped.
        for (Pages.Page page : this.getDocument().getPages().getPage()) {
            // 获取具体的页面资源文件
            String path = resolvePath(this.getPrefix(), page.getBaseLoc());
            result.add(this.readEntry(Page.class, path));
        }
        return result;
    }

    /**
     * 读取条目内容，并将内容使用Java Binding Xml技术序列化成实例对象
     *
     * @param cls  实例类
     * @param path ODF zip文件条目路径
     * @param <T>
     * @return T 指定类的实例
     */
    public <T> T readEntry(Class<T> cls, String path) throws IOException {
        ZipEntry zipEntry = zipFile.getEntry(path);
        // A missing entry gives null rather than an exception, so callers must check the result.
        if (zipEntry == null) {
            return null;
        }
        InputStream stream = zipFile.getInputStream(zipEntry);
        return JaxbUtil.unmarshalStream(stream, cls);
    }

    /**
     * 依赖于xml文件路径的值解析拼接最终路径值
     * 若BaseLoc是“Page_0/Content.xml”，则该属性指向的文件分别是
     * <p>
     * “Doc_N/Page_0/Content.xml”，其中N为Document.xml文件所在目录，
     * 最终计算出完整的路径。
     * BaseLoc如果是以“/”开头，表示的是定向本OFD容器的路径,【全路径】
     *
     * @param dir         所在的目录
     * @param childOfPath xml条目里的路径
     * @return
     */
    static String resolvePath(String dir, String childOfPath) {
        if (null == childOfPath) {
            return null;
        }
        // A root-relative location ignores dir and only loses its leading slash.
        if (childOfPath.startsWith("/")) {
            return childOfPath.substring(1);
        }
        // 计算Document.xml文件所在目录
        int pos = dir.lastIndexOf("/");
        if (pos != -1) {
            dir = dir.substring(0, pos);
        }
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        // 已包含目录前缀则直接返回
        if (childOfPath.startsWith(dir)) {
            // For example, dir "Doc_0/" with "Pages/Page_0/Content.xml" gives
            // "Doc_0/Pages/Page_0/Content.xml".
            return childOfPath;
        }
        // 最终计算出完整的路径
        return dir + childOfPath;
    }
}
