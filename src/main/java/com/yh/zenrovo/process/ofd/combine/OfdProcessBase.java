/*
 * Base class for OFD package edits. The constructor places the source package in a TempDirectory
 * under a per-name cache directory. Every read and write goes through that directory, using
 * package paths stripped of any leading slash. Subclasses read OFD.xml to locate a Document.xml,
 * then load and rewrite XML through JaxbUtil. They finish by calling finishOutput to zip the
 * directory and releaseResources to clean it.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.common.ofd.xml.OfdXmlUtil;
import com.yh.zenrovo.common.process.TempDirectory;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.ofdspec.CTDocInfo;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.util.YHHelp;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD处理基类：源文件解压到缓存目录，按包内路径读写其中的文件，最后重新打包输出
 */
public class OfdProcessBase extends LicensedProcess {

    /**
     * getClass() names the logger after the concrete subclass, such as AttachmentAppender.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 工作目录
     */
    private final String workDir;

    /**
     * 当前处理的OFD包（解压后的目录）
     */
    private TempDirectory cache;

    /**
     * @param name   SDK工作目录
     * @param source 源OFD（路径、文件、字节或输入流），可为空
     */
    public OfdProcessBase(String name, Object source) {
        super(name);
        this.workDir = DocumentUtils.getCacheDir(name, CacheType.OFD_PROCESS);
        // With no source, cache stays null until setCache is called. Any read, write or
        // finishOutput before then fails.
        if (null != source) {
            this.cache = new TempDirectory(workDir, source);
        }
    }

    /**
     * Returns the work directory, not the package content.
     */
    public String getOfd() {
        return workDir;
    }

    public void setCache(TempDirectory cache) {
        this.cache = cache;
    }

    /**
     * 重新读取OFD.xml
     */
    public OFD reloadOfd() {
        // Parses OFD.xml from the cache on every call, so it sees earlier writes. Returns null if
        // the file is missing.
        return readXmlFile("OFD.xml", OFD.class);
    }

    /**
     * 第index个文档的入口文件路径（不含开头的斜杠）
     */
    public String getDocRoot(int index) {
        // Example: a DocRoot of /Doc_0/Document.xml gives Doc_0/Document.xml.
        return YHHelp.stripLeadingSlash(reloadOfd().getDocBody().get(index).getDocRoot());
    }

    /**
     * 第index个文档所在目录，以斜杠结尾
     */
    public String getDocDirectory(int index) {
        String docRoot = getDocRoot(index);
        // Keeps everything up to and including the last slash, so Doc_0/Document.xml gives Doc_0/.
        // A root with no slash gives an empty string, because lastIndexOf returns -1.
        return docRoot.substring(0, docRoot.lastIndexOf('/') + 1);
    }

    public Document readDocument(String docRoot) {
        return readXmlFile(docRoot, Document.class);
    }

    /**
     * 读取第index个文档中相对于Document.xml的文件
     */
    public <T> T readDocXml(String loc, Class<T> clazz, int index) {
        return readXmlFile(YHHelp.resolvePath(loc, getDocRoot(index)), clazz);
    }

    public <T> T readXmlFile(String path, Class<T> clazz) {
        byte[] bytes = readBytes(path);
        // A missing file yields null rather than an exception; callers such as AttachmentAppender
        // test for this.
        return null == bytes ? null : JaxbUtil.unmarshalBytes(bytes, clazz);
    }

    /**
     * 读取包内文件，不存在时返回null
     */
    public byte[] readBytes(String path) {
        // Stripping the leading slash makes /Doc_0/a.xml and Doc_0/a.xml address the same cache
        // entry.
        return cache.readBytes(YHHelp.stripLeadingSlash(path));
    }

    public byte[] readFileBytes(String path) {
        return readBytes(path);
    }

    /**
     * 包内文件的实际路径，不存在时返回null
     */
    public Path resolveCachePath(String path) {
        Path file = cache.resolve(YHHelp.stripLeadingSlash(path));
        return Files.exists(file) ? file : null;
    }

    public org.dom4j.Document parseDom(byte[] bytes) {
        try {
            // The bytes are always decoded as UTF-8. A parse failure is rethrown unchecked,
            // keeping the original cause.
            return OfdXmlUtil.parseDocument(new String(bytes, StandardCharsets.UTF_8));
        } catch (DocumentException e) {
            throw new RuntimeException("解析XML异常：" + e.getMessage(), e);
        }
    }

    public void writeFile(String path, byte[] bytes) {
        // Writes only into the cache; nothing reaches the output until finishOutput runs.
        cache.write(YHHelp.stripLeadingSlash(path), bytes);
    }

    /**
     * 把当前OFD包打包写入输出流
     */
    public void finishOutput(OutputStream output) throws Exception {
        cache.zipTo(output, false);
    }

    public void releaseResources() {
        // The null check allows cleanup when there was no source and setCache never ran.
        if (null != cache) {
            cache.clean();
        }
    }

    /**
     * 由键值对生成文档元数据：Title、Author、Subject、Creator 写入对应字段，其余写入自定义数据
     */
    public CTDocInfo buildDocInfo(Map<String, String> docInfoMap) {
        CTDocInfo docInfo = new CTDocInfo();
        // Every call gets a fresh random DocID and today's date, even when the map is null.
        docInfo.setDocID(DocumentUtils.randomId());
        docInfo.setCreationDate(LocalDate.now().toString());
        if (null != docInfoMap) {
            docInfoMap.forEach((key, value) -> {
                switch (key) {
                    case "Title":
                        docInfo.setTitle(value);
                        break;
                    case "Author":
                        docInfo.setAuthor(value);
                        break;
                    case "Subject":
                        docInfo.setSubject(value);
                        break;
                    case "Creator":
                        docInfo.setCreator(value);
                        break;
                    // Any other key becomes custom data. Example: Keywords=a gives a CustomData
                    // named Keywords with value a. The container is created on first use, so a map
                    // holding only the four known keys leaves it null.
                    default:
                        if (null == docInfo.getCustomDatas()) {
                            docInfo.setCustomDatas(new CTDocInfo.CustomDatas());
                        }
                        CTDocInfo.CustomDatas.CustomData data = new CTDocInfo.CustomDatas.CustomData();
                        data.setName(key);
                        data.setValue(value);
                        docInfo.getCustomDatas().getCustomData().add(data);
                }
            });
        }
        return docInfo;
    }
}
