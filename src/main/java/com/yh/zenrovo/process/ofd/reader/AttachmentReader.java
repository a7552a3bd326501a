/*
 * Extracts embedded attachments from the loaded OFD package, and reports whether its first
 * document declares signatures. writeAttachments reads the attachments index named by the Document
 * XML and collects the chosen attachments' bytes in document order. It then copies one attachment
 * straight to the stream, or zips several. Both public methods delete the work directory in
 * finally, so each should be the last read made through an instance.
 */
package com.yh.zenrovo.process.ofd.reader;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.util.FileCopier;
import com.yh.zenrovo.common.util.StringUtils2;
import com.yh.zenrovo.ofdspec.Attachments;
import com.yh.zenrovo.ofdspec.CTAttachment;
import com.yh.zenrovo.ofdspec.Signatures;
import com.yh.zenrovo.util.YHHelp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AttachmentReader extends OfdDocumentLoader {

    private static final Logger logger = YHLoggerFactory.getLogger(AttachmentReader.class);

    public AttachmentReader(String name, Object ofd) { super(name, ofd); }

    /**
     * 把OFD文档中的附件写入输出流，只指定一个附件时直接写出该附件的内容
     * @param filePaths 要取出的附件名，为null时取出全部附件
     * @param out 输出流，写完后关闭
     * @throws Exception
     */
    public void writeAttachments(List<String> filePaths, OutputStream out) throws Exception {
        try {
            String attachmentsLoc = document.getAttachments();
            if (StringUtils2.isBlank(attachmentsLoc)) {
                logger.info("未从OFD文档中找到附件入口描述文件，该文档可能没有附件！");
                return;
            }
            // The index location is resolved against rootLoc, and the resulting attachmentsPath is
            // in turn the base for every FileLoc below.
            String attachmentsPath = YHHelp.resolvePath(attachmentsLoc, rootLoc);
            Attachments attachments = readObject(attachmentsPath, Attachments.class);
            if (null == attachments) {
                throw new RuntimeException("获取OFD附件失败，入口描述文件【" + attachmentsPath + "】不存在！");
            }
            List<CTAttachment> ctAttachs = attachments.getAttachment();
            if (ctAttachs.size() < 1) {
                logger.info("该OFD文档未包含任何附件信息！");
                return;
            }
            Map<String, byte[]> attachmentMap = new LinkedHashMap<>();
            for (CTAttachment ctAttachment : ctAttachs) {
                String fileName = ctAttachment.getName();
                String suffix = StringUtils.isBlank(ctAttachment.getFormat()) ? "" : ctAttachment.getFormat();
                // With a selection list, an attachment passes if either its bare Name or Name +
                // "." + Format was requested; a null list lets every attachment through.
                if (null != filePaths && !filePaths.contains(fileName) && !filePaths.contains(fileName + "." + suffix)) {
                    continue;
                }
                // Keys use the requested form and prefer the bare name. Name "invoice" with Format
                // "xml", requested as "invoice.xml", is keyed "invoice.xml", while a null list
                // keeps "invoice". With one requested name every match shares that key, so the map
                // then holds a single entry.
                if (null != filePaths) fileName = filePaths.contains(fileName) ? fileName : fileName + "." + suffix;
                String targetPath = YHHelp.resolvePath(ctAttachment.getFileLoc(), attachmentsPath);
                byte[] bytes = readBytes(targetPath);
                // A missing or empty attachment entry is only logged, so fewer files may be
                // written than were requested.
                if (null != bytes) {
                    attachmentMap.put(fileName, bytes);
                } else {
                    logger.warn("警告！附件【{}】不存在！", targetPath);
                }
            }
            if (attachmentMap.size() > 0) {
                if (null == filePaths || filePaths.size() < 1) {
                    FileCopier.writeZipMap(attachmentMap, out);
                } else if (filePaths.size() == 1) {
                    try (InputStream in = new ByteArrayInputStream(attachmentMap.entrySet().iterator().next().getValue())) {
                        IOUtils.copy(in, out);
                    }
                } else {
                    FileCopier.writeZipMap(attachmentMap, out);
                }
            }
        } finally {
            deleteWorkDir();
            // The caller's stream is closed on every path, including the early returns and
            // exceptions.
            IOUtils.closeQuietly(out);
        }
    }

    public boolean hasSignatures() throws Exception {
        try {
            // The signatures location comes from the OFD.xml DocBody and is read from the package
            // root, not resolved against rootLoc.
            String signaturesLoc = YHHelp.stripLeadingSlash(ofd.getDocBody().get(docIndex).getSignatures());
            if (StringUtils2.isBlank(signaturesLoc)) {
                return false;
            }
            Signatures signatures = readObject(signaturesLoc, Signatures.class);
            return null != signatures;
        } finally {
            deleteWorkDir();
        }
    }

}
