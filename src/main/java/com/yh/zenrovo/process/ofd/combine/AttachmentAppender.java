/*
 * Adds attachment files to the first document of the cached OFD package. The Document.xml is read,
 * and its attachment list is either loaded or started fresh. Each attachment's bytes are written
 * under Attachs and registered with an ID from the unit ID counter. Both XML files are then
 * rewritten, the package is zipped to the output, and the cache is always cleaned afterwards.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.ofd.xml.JaxbUtil;
import com.yh.zenrovo.ofdspec.Attachments;
import com.yh.zenrovo.ofdspec.CTAttachment;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.util.YHHelp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * OFD添加附件：附件文件写入 Attachs 目录，并登记到 Document.xml 引用的 Attachments.xml
 */
public class AttachmentAppender extends OfdProcessBase {

    private final OutputStream output;

    public AttachmentAppender(String name, Object source, OutputStream output) {
        super(name, source);
        this.output = output;
    }

    public void appendAttachments(List<AttachmentModel> attachmentModels) throws Exception {
        try {
            // Only document 0 is handled. OFD.xml is re-read to find the path of its Document.xml.
            String docPath = getDocRoot(0);
            Document document = readXmlFile(docPath, Document.class);
            Attachments attachments = null;
            String attachmentsPath;
            // An existing Attachments location resolves relative to Document.xml. Otherwise a
            // default name is set now, so the rewritten Document.xml points at the file created
            // below.
            if (null != document.getAttachments()) {
                attachmentsPath = YHHelp.resolvePath(document.getAttachments(), docPath);
                attachments = readXmlFile(attachmentsPath, Attachments.class);
            } else {
                document.setAttachments("Attachments.xml");
                attachmentsPath = YHHelp.resolvePath("Attachments.xml", docPath);
            }
            // This also covers a referenced file that does not exist, because readXmlFile returns
            // null for a missing entry.
            if (null == attachments) {
                attachments = new Attachments();
            }
            // CommonData must be present. Each attachment takes the next ID after the current
            // maximum.
            long maxUnitID = document.getCommonData().getMaxUnitID();
            for (AttachmentModel model : attachmentModels) {
                byte[] bytes = readContent(model.getInputStream());
                String name = null != model.getCustomName() ? model.getCustomName() : model.getTitle();
                // The increment is prefix. Example: with maxUnitID 40, a model named report with
                // format pdf gets ID 41 and location Attachs/41_report.pdf. A null format leaves
                // no extension.
                String fileLoc = "Attachs/" + ++maxUnitID + "_" + name + (null == model.getFormat() ? "" : "." + model.getFormat());
                writeFile(YHHelp.resolvePath(fileLoc, attachmentsPath), bytes);
                CTAttachment attachment = new CTAttachment();
                attachment.setID(String.valueOf(maxUnitID));
                attachment.setName(name);
                attachment.setFormat(model.getFormat());
                attachment.setCreationDate(LocalDate.now().toString());
                // 附件大小，单位KB
                attachment.setSize(bytes.length / 1024d);
                attachment.setVisible(model.isVisible());
                attachment.setFileLoc(fileLoc);
                attachments.getAttachment().add(attachment);
                logger.info("添加附件【{}】", name);
            }
            // The counter is stored only after every ID has been assigned, so later additions
            // continue above them.
            document.getCommonData().setMaxUnitID(maxUnitID);
            // Both files must be rewritten in the cache before finishOutput. If they were not, the
            // zip would hold the old XML.
            writeFile(attachmentsPath, JaxbUtil.marshal(attachments));
            writeFile(docPath, JaxbUtil.marshal(document));
            finishOutput(output);
        } finally {
            // This runs on success and on failure, so the cache is cleaned even when reading an
            // attachment throws.
            releaseResources();
        }
    }

    /**
     * 附件内容支持输入流、文件、路径、路径字符串和字节数组
     */
    private byte[] readContent(Object content) throws Exception {
        // Types are checked in this order. A String is treated as a file path, a byte array is
        // returned as is, and an InputStream is read to its end.
        if (content instanceof InputStream) {
            return IOUtils.toByteArray((InputStream) content);
        } else if (content instanceof File) {
            return Files.readAllBytes(((File) content).toPath());
        } else if (content instanceof Path) {
            return Files.readAllBytes((Path) content);
        } else if (content instanceof String) {
            return Files.readAllBytes(Paths.get((String) content));
        } else if (content instanceof byte[]) {
            return (byte[]) content;
        }
        // Any other type, including null, ends up here.
        throw new RuntimeException("不支持的附件数据格式！");
    }
}
