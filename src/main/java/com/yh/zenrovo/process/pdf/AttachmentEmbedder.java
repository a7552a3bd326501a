/*
 * Loads a PDF from a path, gathers file attachments keyed by name, and writes them into the
 * document's embedded-files name tree when saved. The constructor seeds an in-memory map with the
 * names already in the tree. addAttachment adds to that map or replaces an entry in it, and save
 * writes the map back into the catalog and streams the document out. All addAttachment calls must
 * come before save, because save closes the document.
 */
package com.yh.zenrovo.process.pdf;

import com.yh.zenrovo.common.model.AttachmentModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

public class AttachmentEmbedder {

    private final PDDocument document;
    private final PDDocumentNameDictionary nameDictionary;
    /**
     * Not final because the constructor replaces it with a fresh node when the catalog has no
     * embedded-files tree.
     */
    private PDEmbeddedFilesNameTreeNode embeddedFiles;
    /**
     * Maps each attachment name to its file specification and is the only source of the tree's
     * entries on save, so adding a second attachment under an existing name replaces the first.
     */
    private final Map<String, PDComplexFileSpecification> attachments;


    public AttachmentEmbedder(String filePath) throws IOException {
        this.document = PDDocument.load(new File(filePath));
        this.nameDictionary = new PDDocumentNameDictionary(document.getDocumentCatalog());
        this.embeddedFiles = nameDictionary.getEmbeddedFiles();
        // A document without embedded files gets a new empty node, which save later attaches to
        // the name dictionary.
        if (null == embeddedFiles) {
            embeddedFiles = new PDEmbeddedFilesNameTreeNode();
        }
        this.attachments = new HashMap<>();
        // getNames returns null when the node has no names array of its own, and in that case the
        // map starts empty.
        if (null != embeddedFiles.getNames()) {
            attachments.putAll(embeddedFiles.getNames());
        }
    }

    public void addAttachment(AttachmentModel model) throws IOException {
        PDComplexFileSpecification complexFileSpecification = new PDComplexFileSpecification();
        complexFileSpecification.setFileUnicode(model.getTitle());
        InputStream inputStream;
        // Content may be a stream, a byte array, or a File, Path or String read as a file path;
        // any other type, including null, falls through to the exception.
        Object content = model.getInputStream();
        if (content instanceof InputStream) {
            inputStream = (InputStream) content;
        } else if (content instanceof File) {
            inputStream = Files.newInputStream(((File) content).toPath());
        } else if (content instanceof Path) {
            inputStream = Files.newInputStream((Path) content);
        } else if (content instanceof String) {
            inputStream = Files.newInputStream(Paths.get((String) content));
        } else if (content instanceof byte[]) {
            inputStream = new ByteArrayInputStream((byte[]) content);
        } else {
            throw new RuntimeException("不支持的附件数据格式！");
        }
        // the size has to be read before the embedded file consumes the stream
        int size = inputStream.available();
        PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, inputStream);
        embeddedFile.setSubtype("text/plan");
        embeddedFile.setSize(size);
        embeddedFile.setCreationDate(Calendar.getInstance());
        complexFileSpecification.setEmbeddedFile(embeddedFile);
        // The custom name wins when it is set. For example, a title of "report.txt" with no custom
        // name is stored under "report.txt".
        String name = model.getCustomName() != null ? model.getCustomName() : model.getTitle();
        attachments.put(name, complexFileSpecification);
    }


    /**
     * The tree's names come from this embedder's map, which starts with the names already in the
     * tree. /Limits is removed after setNames so the root carries no key range. The document is
     * closed after saving.
     */
    public void save(OutputStream outputStream) throws IOException {
        embeddedFiles.setNames(attachments);
        nameDictionary.setEmbeddedFiles(embeddedFiles);
        document.getDocumentCatalog().setNames(nameDictionary);
        embeddedFiles.getCOSObject().removeItem(COSName.LIMITS);
        try {
            document.save(outputStream);
        } finally {
            document.close();
        }
    }
}
