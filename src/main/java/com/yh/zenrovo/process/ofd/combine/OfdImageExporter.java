/*
 * Exports the embedded images of an OFD file as a zip written to the caller's stream. export
 * checks the license, turns the source into a file, opens it with OfdZipDocumentLoader and walks
 * every page of the first document. For each page it walks the layers, calling exportGraphic,
 * which recurses through layers, page blocks and composite objects until it reaches image objects.
 * exportImage writes each image into that page's folder. The folders are then zipped into the
 * output, and the working files are deleted whatever the outcome.
 */
package com.yh.zenrovo.process.ofd.combine;

import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.model.image.ImageParams;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.common.util.FileCopier;
import com.yh.zenrovo.common.util.ImageUtils;
import com.yh.zenrovo.ofdspec.CTGraphicUnit;
import com.yh.zenrovo.ofdspec.CTLayer;
import com.yh.zenrovo.ofdspec.CTPageBlock;
import com.yh.zenrovo.ofdspec.Page;
import com.yh.zenrovo.ofdspec.Res;
import com.yh.zenrovo.process.ofd.model.doc.OFDDocModel;
import com.yh.zenrovo.process.ofd.reader.OfdZipDocumentLoader;
import com.yh.zenrovo.util.ZipUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * OFD 图片导出
 *
 */
public class OfdImageExporter extends LicensedProcess {

    public OfdImageExporter(String cacheKey) {
        super(cacheKey);
    }

    /**
     * 将OFD中的图片导出到输出流
     * @param source 源文件
     * @param cacheKey 缓存KEY
     * @param output 导出流
     * @param params 导出参数
     */
    public void export(Object source, String cacheKey, OutputStream output, ImageParams params) throws Exception {

        LicenseVerifier.checkLicense(getName(), ProductFeature.OFD_PROCESS);

        // The working folder is a fresh random-UUID directory under the cache directory for
        // CacheType.PDF_PROCESS, so concurrent exports never share page folders; it is zipped and
        // then removed in finally.
        Path exportDir = Files.createDirectories(Paths.get(DocumentUtils.getCacheDir(getName(), CacheType.PDF_PROCESS)).resolve(DocumentUtils.randomUuid()));

        Path tmp = null;

        OfdZipDocumentLoader loader = new OfdZipDocumentLoader();

        try {

            // The temp file sits beside exportDir, not inside it, so it is not zipped with the
            // pages; it is only written for byte[] and InputStream sources, and finally deletes it
            // if present.
            tmp = exportDir.getParent().resolve(String.format("yh-%s.temp", DocumentUtils.randomUuid()));

            File sourceFile;

            // A String is taken as a file path and a File is used in place; byte[] and InputStream
            // sources are spooled to tmp first, and a stream is read fully into memory without
            // being closed here.
            if (source instanceof String) {
                sourceFile = Paths.get((String) source).toFile();
            } else if (source instanceof File) {
                sourceFile = (File) source;
            } else if (source instanceof byte[]) {
                sourceFile = Files.write(tmp, (byte[]) source).toFile();
            } else if (source instanceof InputStream) {
                sourceFile = Files.write(tmp, IOUtils.toByteArray((InputStream) source)).toFile();
            } else {
                throw new RuntimeException("不支持的输入类型，当前仅支持：String、File、byte[]、InputStream");
            }

            LicenseVerifier.checkLicense(getName(), ProductFeature.PDF_PROCESS);

            loader.open(sourceFile);

            // Only the first document in the package is exported; any further documents are
            // ignored.
            OFDDocModel docModel = loader.loadDocuments().get(0);

            List<Page> pages = docModel.loadAllPages();
            for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
                Page page = pages.get(pageIndex);
                // Page folders use the zero-based page index, so the third page's images go into
                // page_2 inside the zip.
                Path pageDir = Files.createDirectory(exportDir.resolve(String.format("page_%s", pageIndex)));
                List<Page.Content.Layer> pageLayers = page.getContent().getLayer();
                for (Page.Content.Layer pageLayer : pageLayers) {
                    exportGraphic(pageLayer, docModel, pageDir, params);
                }
            }

            FileCopier.zipDirectory(output, exportDir.toFile());

        } catch (Exception e) {
            // Any failure, checked or unchecked, leaves as a RuntimeException, after the cleanup
            // in finally has run.
            throw new RuntimeException(e);
        } finally {

            ZipUtils.deleteRecursively(exportDir.toString());
            if (null != tmp) {
                ZipUtils.deleteRecursively(tmp.toString());
            }
            try {
                // Because this runs inside finally, a close failure thrown here replaces any
                // exception already leaving the try block.
                loader.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 导出图片
     */
    private static void exportGraphic(Object pageObj, OFDDocModel docModel, Path outputDir, ImageParams params) throws IOException {
        // Dispatches on the runtime type: image objects are exported, composite objects are
        // resolved through the document's composite-unit map, and page blocks and layers are
        // walked child by child; every other object, such as text or paths, is skipped.
        if (pageObj instanceof CTGraphicUnit) {
            CTGraphicUnit ctGraphicUnit = (CTGraphicUnit) pageObj;
            if (ctGraphicUnit instanceof CTPageBlock.ImageObject) {
                // 图片对象
                CTPageBlock.ImageObject imageObject = (CTPageBlock.ImageObject) ctGraphicUnit;
                exportImage(imageObject, docModel, outputDir, params);
            } else if (ctGraphicUnit instanceof CTPageBlock.CompositeObject) {
                CTPageBlock.CompositeObject graphicUnit = (CTPageBlock.CompositeObject) ctGraphicUnit;
                // 获取复合对象资源
                Res.CompositeGraphicUnits.CompositeGraphicUnit compositeGraphicUnit = docModel.getCompositeGraphicUnitMap().get(graphicUnit.getResourceID());
                // The composite's resource ID selects a shared CompositeGraphicUnit, so an image
                // inside it is exported once for every place the composite is used.
                for (Object obj : compositeGraphicUnit.getContent().getChildren()) {
                    exportGraphic(obj, docModel, outputDir, params);
                }
            }
        } else if (pageObj instanceof CTPageBlock.PageBlock) {
            CTPageBlock.PageBlock pageBlock = (CTPageBlock.PageBlock) pageObj;
            // 调用自身进行递归处理
            for (Object obj : pageBlock.getChildren()) {
                exportGraphic(obj, docModel, outputDir, params);
            }
        } else if (pageObj instanceof CTLayer) {
            CTLayer layer = (CTLayer) pageObj;
            for (Object obj : layer.getChildren()) {
                exportGraphic(obj, docModel, outputDir, params);
            }
        }
    }

    /**
     * 图片导出
     */
    private static void exportImage(CTPageBlock.ImageObject imageObject, OFDDocModel docModel, Path outputDir, ImageParams params) throws IOException {
        // The image object's ResourceID selects the MultiMedia entry, and the entry's MediaFile
        // name becomes the output file name inside the page folder; entries without a media file
        // are skipped.
        long resourceID = imageObject.getResourceID();
        Res.MultiMedias.MultiMedia multiMedia = docModel.getMultiMedia(resourceID);
        if (multiMedia == null || multiMedia.getMediaFile() == null) {
            return;
        }

        Path baseDir = outputDir.normalize();
        Path target = baseDir.resolve(multiMedia.getMediaFile()).normalize();
        // The resolved target must stay inside the page folder and must not be the folder itself;
        // for example "a.png" becomes page_0/a.png, while a name that normalizes to "../a.png"
        // escapes the folder and is skipped.
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            return;
        }

        // newOutputStream creates or truncates the file, so two image objects on one page that
        // share a resource leave a single file.
        try (OutputStream outputStream = Files.newOutputStream(target)) {

            try (InputStream img = docModel.openMediaStream(resourceID)) {

                // Names ending in "jpg" are decoded and re-encoded through ImageUtils.writeImage
                // with the caller's params; every other format is copied byte for byte.
                if (multiMedia.getMediaFile().endsWith("jpg")) {
                    BufferedImage image = ImageIO.read(img);
                    ImageUtils.writeImage(image, ImageIO.createImageOutputStream(outputStream), params);
                } else {
                    IOUtils.copy(img, outputStream);
                }
            }
        }

    }

}
