/*
 * Re-encodes the JPEG images of an already loaded PDF at a set quality and replaces each one in
 * place in its resources. compressImages sets up a single JPEG writer with explicit compression
 * quality and walks every page. compressResources visits each XObject and recurses into form
 * XObjects, so images nested inside forms are reached too. Non-JPEG images are left as they are,
 * and the document is changed but not saved here.
 */
package com.yh.zenrovo.process.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public final class JpegCompressor {

    private final PDDocument document;

    /**
     * Passed to ImageWriteParam.setCompressionQuality, which accepts only 0 to 1; the constructor
     * always replaces this default.
     */
    private float quality = 0.85f;

    private int resolution = 72;

    public JpegCompressor(PDDocument doc, float quality, int resolution) {
        this.document = doc;
        this.quality = quality;
        this.resolution = resolution;
    }

    public void compressImages() throws IOException {
        PDPageTree pageTree = document.getPages();
        // next() throws when no JPEG writer is registered. The one writer is shared by every
        // image, and its output is reset for each image.
        ImageWriter iw = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam iwParam = iw.getDefaultWriteParam();
        iwParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwParam.setCompressionQuality(quality);
        Iterator<PDPage> iter = pageTree.iterator();
        while (iter.hasNext()) {
            PDPage page = iter.next();
            PDResources res = page.getResources();
            compressResources(res, iw, iwParam);
        }
    }


    private void compressResources(PDResources res, ImageWriter iw, ImageWriteParam iwParam) throws IOException {
        // Name-keyed lookup lets an image be swapped under the same name, so content streams that
        // draw it by that name pick up the new image.
        for (COSName cosName : res.getXObjectNames()) {
            PDXObject xObject = res.getXObject(cosName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                // Recursion reaches images drawn inside forms, at any depth of nesting.
                compressResources(formXObject.getResources(), iw, iwParam);
            }
            if (xObject instanceof PDImageXObject) {
                PDImageXObject image = (PDImageXObject) xObject;
                String suffix = image.getSuffix();
                if (!suffix.equals("jpg")) {
                    continue;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A fresh byte buffer for each image keeps the bytes of one image from mixing with
                // those of the next.
                iw.setOutput(ImageIO.createImageOutputStream(baos));
                BufferedImage bim = image.getImage();
                IIOImage iioImage;
                // JPEG carries no alpha, so a transparent image is swapped for the opaque form
                // that PDFBox builds without the mask before it is encoded.
                switch (bim.getTransparency()) {
                    case BufferedImage.OPAQUE:
                        iioImage = new IIOImage(bim, null, null);
                        break;
                    default:
                        iioImage = new IIOImage(image.getOpaqueImage(), null, null);
                }
                iw.write(null, iioImage, iwParam);
                // The new DCT image is built from the re-encoded bytes and stored under the old
                // name, which replaces the original entry in this resource dictionary.
                PDImageXObject pdImageXObject = JPEGFactory.createFromByteArray(document, baos.toByteArray());
                res.put(cosName, pdImageXObject);
            }

        }
    }

    private void inspectImage(COSName cosName, PDImage pdImage, PDResources res, boolean masked) throws IOException {
        pdImage.getSuffix();
    }

}
