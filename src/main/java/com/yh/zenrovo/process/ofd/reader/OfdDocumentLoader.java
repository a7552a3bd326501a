/*
 * Copies an OFD source into a private work directory, then parses its OFD.xml and the first
 * document's Document XML for subclasses to query. The constructor runs loadSource, which checks
 * the license and copies the input to a randomly named temp file. It then runs parseOfd, which
 * fills ofd, rootLoc and document in that order. readBytes and readObject read entries from that
 * temp file as a zip archive, and deleteWorkDir removes the directory. A failure during
 * construction removes it before rethrowing.
 */
package com.yh.zenrovo.process.ofd.reader;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.FileCopier;
import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.OFD;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;

public class OfdDocumentLoader extends LicensedProcess {

    /**
     * A fresh randomly named subdirectory of the cache directory for this fileId, so each loader
     * instance works on its own copy.
     */
    protected Path workDir;
    protected Path tempFile;
    protected OFD ofd;
    protected Document document;
    /**
     * Selects the DocBody entry of OFD.xml; nothing shown changes it from 0, so only the first
     * document is read.
     */
    protected int docIndex = 0;
    protected String rootLoc;

    private static final Logger logger = YHLoggerFactory.getLogger(OfdDocumentLoader.class);

    public OfdDocumentLoader(String fileId, Object ofd) {
        super(fileId);
        loadSource(fileId, ofd);
        parseOfd();
    }

    private void loadSource(String fileId, Object ofd) {
        String rootForge = DocumentUtils.getCacheDir(fileId, CacheType.OFD_PROCESS);
        workDir = Paths.get(rootForge, DocumentUtils.randomId());
        InputStream in = null;
        OutputStream out = null;
        try {
            // The license check sits inside the try, so a rejected license also triggers the work
            // directory cleanup below.
            LicenseVerifier.checkLicense(getName(), ProductFeature.OFD_PROCESS);
            if (!Files.exists(workDir)) {
                Files.createDirectories(workDir);
            }
            if (null != ofd) {
                String fileName = DocumentUtils.randomId();
                tempFile = Paths.get(workDir.toAbsolutePath().toString(), fileName);
                out = Files.newOutputStream(tempFile);
                // A String is treated as a filesystem path; any type other than File, String,
                // Path, InputStream or byte[] is rejected.
                if (ofd instanceof File || ofd instanceof String) {
                    Path ofdFile = ofd instanceof File ? ((File) ofd).toPath() : Paths.get((String) ofd);
                    in = Files.newInputStream(ofdFile);
                } else if (ofd instanceof Path) {
                    in = Files.newInputStream((Path) ofd);
                } else if (ofd instanceof InputStream) {
                    in = (InputStream) ofd;
                } else if (ofd instanceof byte[]) {
                    in = new ByteArrayInputStream((byte[]) ofd);
                } else {
                    throw new RuntimeException("参数传递有误，源文件仅支持文件对象、字节数组以及输入流！");
                }
                IOUtils.copy(in, out);
            }
        } catch (Exception e) {
            deleteWorkDir();
            throw new RuntimeException(e);
        } finally {
            // A caller-supplied InputStream is closed here too, once its content has been copied.
            org.apache.commons.compress.utils.IOUtils.closeQuietly(in);
            org.apache.commons.compress.utils.IOUtils.closeQuietly(out);
        }
    }

    private void parseOfd() {
        try {
            ofd = readObject("OFD.xml", OFD.class);
            if (null == ofd) {
                throw new RuntimeException("解析OFD文件异常，OFD.xml文件不存在！");
            }
            // DocRoot may start with "/", and stripping it turns it into an archive entry name;
            // the result becomes the base for relative locations.
            rootLoc = YHHelp.stripLeadingSlash(ofd.getDocBody().get(docIndex).getDocRoot());
            document = readObject(rootLoc, Document.class);
            if (null == document) {
                throw new RuntimeException("解析OFD文件异常，入口文件【" + rootLoc + "】不存在！");
            }
        } catch (Exception e) {
            logger.error("解析OFD文件异常，文件可能已损坏或非标准OFD文件！", e);
            deleteWorkDir();
            throw new RuntimeException(e);
        }
    }

    protected <T> T readObject(String absPath, Class<T> clazz) throws Exception {
        byte[] bytes = readBytes(absPath);
        // Missing and empty entries both come back as null, so callers need only a null check.
        if (null == bytes || bytes.length < 1) return null;
        return JaxbUtil.unmarshalBytes(bytes, clazz);
    }

    protected byte[] readBytes(String absPath) throws Exception {
        // The argument is an entry path inside the OFD zip, not a filesystem path, and each call
        // reopens the temp copy, so reads work only while the work directory exists.
        byte[] bytes = FileCopier.readZipEntry(tempFile.toAbsolutePath().toString(), absPath);
        if (null == bytes || bytes.length <= 0) return null;
        return bytes;
    }

    protected void deleteWorkDir() {
        if (null != workDir) ZipUtils.deleteRecursively(workDir.toString());
    }

}
