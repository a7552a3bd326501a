/*
 * Base class that loads a PDF from a file path or a byte array into a protected document shared
 * with subclasses; setDocument can swap it. save writes the document and then closes it, so a
 * holder can be saved only once.
 */
package com.yh.zenrovo.process.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

public abstract class PdfDocumentHolder {

    protected PDDocument document;

    public PdfDocumentHolder(String srcFilePath) throws IOException {
        document = PDDocument.load(new File(srcFilePath));
    }

    public PdfDocumentHolder(byte[] srcData) throws IOException {
        document = PDDocument.load(srcData);
    }

    public void setDocument(PDDocument document) {
        this.document = document;
    }

    public void save(OutputStream outputStream) throws IOException {
        document.save(outputStream);
        document.close();
    }
}
