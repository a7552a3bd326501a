/*
 * After a license check, extracts the image XObjects listed directly in each page's resources,
 * writes them into a temporary folder with one subfolder per page, zips that folder to the output
 * stream and then deletes it. getImageSuffix picks each file's format from the image's own
 * encoding, and writeImage dispatches on that format. JPEG and JPEG 2000 bytes are copied raw when
 * the color space allows it, grayscale TIFF is converted to ABGR first, PNG is written directly,
 * and every other format goes through ImageUtils with the caller's ImageParams. Images nested
 * inside form XObjects are not visited.
 */
package com.yh.zenrovo.process.pdf;

import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.model.image.ImageParams;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.FileCopier;
import com.yh.zenrovo.common.util.ImageUtils;
import com.yh.zenrovo.util.ZipUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class PdfImageExtractor extends LicensedProcess {


    /**
     * Decoding stops at these filters, so the DCT bytes come out unchanged; both the full and the
     * abbreviated filter names are listed because either can appear.
     */
    private static final List<String> JPEG_FILTERS = Arrays.asList(COSName.DCT_DECODE.getName(), COSName.DCT_DECODE_ABBREVIATION.getName());

    private static final List<String> JPX_FILTERS = Arrays.asList(COSName.JPX_DECODE.getName());

    public PdfImageExtractor(String key) {
        super(key);
    }

    public void extractImages(Object src, String password, OutputStream output, ImageParams imageParams) throws Exception {

        LicenseVerifier.checkLicense(this.getName(), ProductFeature.PDF_PROCESS);

        InputStream inputStream = null;
        // A random subfolder keeps concurrent calls from sharing files, and the finally block
        // deletes it.
        Path cachePath = Files.createDirectories(Paths.get(DocumentUtils.getCacheDir(this.getName(), CacheType.PDF_PROCESS))
                .resolve(DocumentUtils.randomUuid()));
        PDDocument document = null;
        try {
            if (src instanceof String) {
                inputStream = Files.newInputStream(Paths.get((String) src));
            } else if (src instanceof File) {
                inputStream = Files.newInputStream(((File) src).toPath());
            } else if (src instanceof byte[]) {
                inputStream = new ByteArrayInputStream((byte[]) src);
            } else if (src instanceof InputStream) {
                inputStream = (InputStream) src;
            } else {
                throw new RuntimeException("不支持的输入类型，当前仅支持：String、File、byte[]、InputStream");
            }
            document = PDDocument.load(inputStream, password);
            PDPageTree pages = document.getPages();
            for (PDPage page : pages) {
                // Folders use the zero-based page index, so the first page's images go into
                // page_0.
                Path imageCache = Files.createDirectory(cachePath.resolve(String.format("page_%s", pages.indexOf(page))));
                // Numbering restarts at 1 on each page and advances only for image XObjects.
                int imageCount = 1;
                Iterable<COSName> cosNameIterable = page.getResources().getXObjectNames();
                PDResources resources = page.getResources();
                for (COSName name : cosNameIterable) {
                    PDXObject xObject = resources.getXObject(name);
                    if (xObject instanceof PDImageXObject) {
                        PDImageXObject pdImageXObject = (PDImageXObject) xObject;
                        String imageSuffix = getImageSuffix(pdImageXObject);
                        // %S upper-cases the suffix, so the second image on a page with suffix
                        // "jpg" is written as "2.JPG".
                        try (OutputStream imageOutputStream = Files.newOutputStream(imageCache.resolve(String.format("%s.%S", imageCount, imageSuffix)))) {
                            writeImage(pdImageXObject, imageSuffix, false, imageOutputStream, imageParams);
                        }
                        imageCount++;
                    }
                }
            }
            // Zipping happens inside the try, before the finally block deletes the folder.
            FileCopier.zipDirectory(output, cachePath.toFile());
        } finally {
            // This also closes a stream the caller passed in.
            IOUtils.closeQuietly(inputStream);
            if (null != document) {
                document.close();
            }
            ZipUtils.deleteRecursively(cachePath.toString());
        }

    }

    /**
     * TIFF is taken raw only for DeviceGray images; a color TIFF, like any unlisted format, falls
     * to writeCompressedImage.
     */
    public static void writeImage(PDImage pdImage, String imageFormat, boolean allowImprecise, OutputStream output, ImageParams imageParams) throws IOException {
        if ("jpg".equals(imageFormat) || "jpeg".equals(imageFormat)) {
            writeJpegImage(pdImage, allowImprecise, output, imageParams);
        } else if ("jp2".equals(imageFormat)) {
            writeJpeg2000Image(pdImage, allowImprecise, output);
        } else if (("tiff".equals(imageFormat) || "tif".equals(imageFormat)) && pdImage.getColorSpace().equals(PDDeviceGray.INSTANCE)) {
            writeTiffImage(pdImage, output);
        } else if ("png".equals(imageFormat)) {
            writeImageFormat(pdImage.getImage(), "png", output);
        } else {
            writeCompressedImage(pdImage, imageFormat, output, imageParams);
        }
    }

    private static void writeJpegImage(PDImage pdImage, boolean allowImprecise, OutputStream output, ImageParams imageParams) throws IOException {
        String colorSpaceName = pdImage.getColorSpace().getName();
        // With allowImprecise set, or with a gray, RGB or ICC-based color space, the DCT bytes are
        // copied as they are. Any other color space, such as CMYK, is decoded and re-encoded
        // through ImageUtils.
        if (allowImprecise || PDDeviceGray.INSTANCE.getName().equals(colorSpaceName) || PDDeviceRGB.INSTANCE.getName().equals(colorSpaceName) ||
                pdImage.getColorSpace() instanceof PDICCBased) {
            try (InputStream inputStream = pdImage.createInputStream(JPEG_FILTERS)) {
                IOUtils.copy(inputStream, output);
            }
        } else {
            BufferedImage image = pdImage.getImage();
            // When no image is produced nothing is written, so the file opened by extractImages
            // stays empty.
            if (image != null) {
                ImageUtils.writeImage(image, ImageIO.createImageOutputStream(output), imageParams);
            }
        }
    }

    private static void writeJpeg2000Image(PDImage pdImage, boolean allowImprecise, OutputStream output) throws IOException {
        String colorSpaceName = pdImage.getColorSpace().getName();
        // Unlike the JPEG path, ICC-based color spaces are not copied raw here; they are decoded
        // and written as "jpeg2000".
        if (allowImprecise || PDDeviceGray.INSTANCE.getName().equals(colorSpaceName) || PDDeviceRGB.INSTANCE.getName().equals(colorSpaceName)) {
            try (InputStream inputStream = pdImage.createInputStream(JPX_FILTERS)) {
                IOUtils.copy(inputStream, output);
            }
        } else {
            BufferedImage image = pdImage.getImage();
            if (image != null) {
                writeImageFormat(image, "jpeg2000", output);
            }
        }
    }


    private static void writeDefaultJpeg(BufferedImage bufferedImage, OutputStream output) throws IOException {
        ImageIOUtil.writeImage(bufferedImage, "jpg", output, 72, 0.85f);
    }


    private static void writeImageFormat(BufferedImage bufferedImage, String imageFormat, OutputStream output) throws IOException {
        ImageIOUtil.writeImage(bufferedImage, imageFormat, output);
    }

    private static void writeTiffImage(PDImage pdImage, OutputStream output) throws IOException {
        BufferedImage bim = pdImage.getImage();
        if (bim == null) {
            return;
        }
        int w = bim.getWidth();
        int h = bim.getHeight();
        // Copying pixel by pixel through getRGB turns any source layout into 4-byte ABGR before
        // the TIFF is written.
        BufferedImage abgrImage = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                abgrImage.setRGB(x, y, bim.getRGB(x, y));
            }
        }
        writeImageFormat(abgrImage, "tiff", output);
    }

    private static void writeCompressedImage(PDImage pdImage, String imageFormat, OutputStream output, ImageParams imageParams) throws IOException {
        BufferedImage image = pdImage.getImage();
        if (image == null) {
            return;
        }
        ImageUtils.writeImage(image, ImageIO.createImageOutputStream(output), imageParams);
    }


    /**
     * A null suffix and JBIG2 map to png, and jpx maps to jp2. A masked image is forced to png, so
     * it is decoded rather than copied raw from bytes that lack the mask.
     */
    public static String getImageSuffix(PDImage pdImage) throws IOException {
        String suffix = pdImage.getSuffix();
        if (suffix == null || "jb2".equals(suffix)) {
            suffix = "png";
        } else if ("jpx".equals(suffix)) {
            suffix = "jp2";
        }
        if (isMasked(pdImage)) {
            suffix = "png";
        }
        return suffix;
    }


    public static boolean isMasked(PDImage pdImage) throws IOException {
        if (pdImage instanceof PDImageXObject) {
            PDImageXObject ximg = (PDImageXObject) pdImage;
            // A stencil or color-key mask and a soft mask each count as masked.
            return ximg.getMask() != null || ximg.getSoftMask() != null;
        }
        return false;
    }
}
