/*
 * Covers the PDF jobs on documents that PDFBox builds in memory: text and image watermarks, font
 * lookup by name pattern, image frame splitting, merging, attachments, splitting into a zip, text
 * and image extraction, metadata from OFD DocInfo, JPEG recompression, signature field flattening,
 * page copying and the licence gate. Inputs come from pdf(), which writes "Page N" on each page,
 * so after an operation PDFTextStripper can tell which page is which. Outputs are reloaded with
 * PDDocument and inspected through page resources, the embedded-files name tree or the extracted
 * text. Several jobs are called on their own classes rather than through SCLayoutEditor.
 */
package com.yh.zenrovo.process.pdf;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.api.SCLayoutEditor;
import com.yh.zenrovo.common.license.LicenseException;
import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.model.image.ImageParams;
import com.yh.zenrovo.common.model.watermark.ImageWatermark;
import com.yh.zenrovo.common.model.watermark.TextWatermark;
import com.yh.zenrovo.common.util.FontManager;
import com.yh.zenrovo.common.util.ImageUtils;
import com.yh.zenrovo.common.util.PdfPageCopier;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfProcessJobsTest {

    @TempDir
    Path dir;

    /**
     * 每页一行 "Page N"；withJpeg 时第一页另有一张JPEG图像
     */
    private byte[] pdf(int pages, boolean withJpeg) throws Exception {
        // Pages are A4 with Helvetica text at (50, 700). The JPEG is drawn 100 by 100 at (50, 400)
        // on page 1 only, and as the sole image it is the resource the tests look up as Im1.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(50, 700);
                    cs.showText("Page " + i);
                    cs.endText();
                    if (withJpeg && i == 1) {
                        // Quality 1 over random noise gives a large JPEG, which leaves the
                        // recompression test room to cut it by more than half.
                        cs.drawImage(JPEGFactory.createFromImage(doc, noise(), 1f), 50, 400, 100, 100);
                    }
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static BufferedImage noise() {
        // A fixed seed of 1 makes the 200 by 200 noise identical on every run. The extraction test
        // checks for that width of 200.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                image.setRGB(x, y, random.nextInt(0xFFFFFF));
            }
        }
        return image;
    }

    private Path file(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    private static String text(PDDocument doc, int page) throws Exception {
        // Start and end are both set to the same 1-based page, so only that page's text is
        // returned.
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(doc);
    }

    private SCLayoutEditor editor() {
        return SCLayoutEditor.getInstance(dir.toString());
    }

    @Test
    void addsTextWatermarkToEveryPage() throws Exception {
        Path src = file("a.pdf", pdf(2, false));
        Path dest = dir.resolve("wm.pdf");

        // Page 1 checks that the whole mixed CJK and Latin string can be extracted as text. Page 2
        // checks only the Latin part.
        editor().addWatermarkToPDF(src.toString(), dest.toString(), new TextWatermark("机密 DRAFT", "宋体", 20d, "#FF000080", null));

        try (PDDocument doc = PDDocument.load(dest.toFile())) {
            assertThat(text(doc, 1)).contains("机密 DRAFT", "Page 1");
            assertThat(text(doc, 2)).contains("DRAFT", "Page 2");
        }
    }

    @Test
    void addsImageWatermarkOnlyToListedPagesAndSkipsPagesPastTheEnd() throws Exception {
        Path src = file("a.pdf", pdf(2, false));
        Path dest = dir.resolve("wm.pdf");
        // The page list names pages 1 and 3 of a two-page file, so page 3 has to be skipped
        // without adding a page.
        ImageWatermark mark = new ImageWatermark(new ImageWatermark.ImageData(Files.readAllBytes(TestFiles.png(dir)), "png"),
                0, new String[]{"1", "3"});
        mark.setWidth(20d);
        mark.setHeight(20d);

        editor().addWatermarkToPDF(src.toString(), dest.toString(), mark);

        try (PDDocument doc = PDDocument.load(dest.toFile())) {
            assertThat(doc.getNumberOfPages()).isEqualTo(2);
            // Page 1 gains exactly one XObject, the image. Page 2 gets none.
            assertThat(doc.getPage(0).getResources().getXObjectNames()).hasSize(1);
            assertThat(doc.getPage(1).getResources().getXObjectNames()).isEmpty();
        }

        // 平铺时行距为图片高度加纵向间距，间距大于图片高度也能结束
        Path tiled = dir.resolve("tiled.pdf");
        mark.setRepeat(true);
        // With a 20-high image, a vertical gap of 30 exceeds the image height. The timeout turns a
        // loop that never ends into a failure instead of a hang.
        mark.setY(30d);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> editor().addWatermarkToPDF(src.toString(), tiled.toString(), mark));
        try (PDDocument doc = PDDocument.load(tiled.toFile())) {
            // Even when tiled, the image is registered as a single XObject resource on the page.
            assertThat(doc.getPage(0).getResources().getXObjectNames()).hasSize(1);
        }
    }

    @Test
    void usesFontRegisteredByNamePatternAndSplitsImageFrames() throws Exception {
        Path font = dir.resolve("serif.ttf");
        Files.copy(getClass().getResourceAsStream("/times.ttf"), font);
        // The pattern goes into the shared FontManager instance. The pattern is lower case and the
        // requested name is "Serif-Test", so matching must ignore case for the lookup to find the
        // bundled font, whose name contains LiberationSerif.
        FontManager.getInstance().addPattern("serif-.*", font.toString());
        Path src = file("a.pdf", pdf(1, false));
        Path dest = dir.resolve("wm.pdf");

        editor().addWatermarkToPDF(src.toString(), dest.toString(), new TextWatermark("DRAFT", "Serif-Test", 20d, "#FF000080", null));

        try (PDDocument doc = PDDocument.load(dest.toFile())) {
            PDResources resources = doc.getPage(0).getResources();
            List<String> fonts = new ArrayList<>();
            for (COSName name : resources.getFontNames()) {
                fonts.add(resources.getFont(name).getName());
            }
            assertThat(fonts).anyMatch(name -> name.contains("LiberationSerif"));
        }

        // 带透明通道的图片帧转为 JPEG
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        // A 4 by 4 ARGB PNG is a single frame, and the one output must still decode with ImageIO.
        assertThat(ImageUtils.splitFrames(png.toByteArray())).singleElement()
                .satisfies(jpeg -> assertThat(ImageIO.read(new ByteArrayInputStream(jpeg))).isNotNull());
    }

    @Test
    void mergesPdfs() throws Exception {
        Path a = file("a.pdf", pdf(2, false));
        Path b = file("b.pdf", pdf(1, false));
        Path dest = dir.resolve("merged.pdf");
        // mergeMultiplePDF reports success as a boolean. a's 2 pages plus b's 1 give 3.
        assertThat(editor().mergeMultiplePDF(List.of(a.toString(), b.toString()), dest.toString())).isTrue();

        try (PDDocument merged = PDDocument.load(dest.toFile())) {
            assertThat(merged.getNumberOfPages()).isEqualTo(3);
            // Pages follow the list order, so page 3 is b's only page and reads "Page 1".
            assertThat(text(merged, 3)).contains("Page 1");
        }
    }

    @Test
    void addsAttachments() throws Exception {
        Path src = file("a.pdf", pdf(1, false));
        Path dest = dir.resolve("att.pdf");
        Path second = dir.resolve("att2.pdf");
        AttachmentModel model = new AttachmentModel("note.txt", "txt", "hello".getBytes(StandardCharsets.UTF_8));
        AttachmentModel more = new AttachmentModel("more.txt", "txt", "more".getBytes(StandardCharsets.UTF_8));

        editor().addAttachmentToPDF(src.toString(), dest.toString(), List.of(model));
        // The second call reads the first call's output, so attachments accumulate. Entries are
        // keyed by the model name, extension included.
        editor().addAttachmentToPDF(dest.toString(), second.toString(), List.of(more));

        try (PDDocument doc = PDDocument.load(second.toFile())) {
            var files = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
            // Only these two keys: the earlier note.txt survived and nothing else was added.
            assertThat(files).containsOnlyKeys("note.txt", "more.txt");
            assertThat(files.get("note.txt").getEmbeddedFile().toByteArray()).asString().isEqualTo("hello");
        }
    }

    @Test
    void splitsPagesIntoParts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 不带拆分参数时在证书校验之前返回，随后从校验之后的保存开始
        PdfSplitter splitter = new PdfSplitter(dir.toString(), pdf(3, false), out, null);
        // Page numbers are 1-based, and the label becomes the zip entry name 2-3.pdf.
        splitter.savePages(List.of(2, 3), "2-3");
        splitter.finish();

        // The archive is read only after finish and holds one entry for the one savePages call.
        Path zip = file("parts.zip", out.toByteArray());
        assertThat(TestFiles.names(zip)).containsExactly("2-3.pdf");
        try (var zipFile = new java.util.zip.ZipFile(zip.toFile());
             PDDocument part = PDDocument.load(zipFile.getInputStream(zipFile.getEntry("2-3.pdf")))) {
            assertThat(part.getNumberOfPages()).isEqualTo(2);
            assertThat(text(part, 1)).contains("Page 2");
        }
    }

    @Test
    void extractsImagesAndTextPerPage() throws Exception {
        byte[] pdf = pdf(2, true);
        // The range "1-2" expands to pages 1 and 2, and these keys are 1-based, unlike the OFD
        // page text reader.
        Map<Integer, String> text = new PdfTextExtractor(dir.toString(), pdf).extractText(new String[]{"1-2"});
        assertThat(text).containsOnlyKeys(1, 2);
        assertThat(text.get(2)).contains("Page 2");

        try (PDDocument doc = PDDocument.load(pdf)) {
            // Im1 is the JPEG drawn by pdf(). The written image is 200 pixels wide, the source
            // image's width, not the 100 units it is drawn at on the page.
            PDImageXObject image = (PDImageXObject) doc.getPage(0).getResources().getXObject(COSName.getPDFName("Im1"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PdfImageExtractor.writeImage(image, PdfImageExtractor.getImageSuffix(image), false, out, new ImageParams());
            assertThat(ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth()).isEqualTo(200);
        }
    }

    @Test
    void writesMetadataFromOfdDocInfo() throws Exception {
        PdfMetadataWriter writer = new PdfMetadataWriter(pdf(1, false));
        String docInfo = "<ofd:DocInfo xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Title>Report</ofd:Title>"
                + "<ofd:Author>Li Lei</ofd:Author></ofd:DocInfo>";
        // DocInfo is parsed in the OFD namespace, and its fields come out under lower-case keys
        // such as title and author.
        writer.loadFromXml(new ByteArrayInputStream(docInfo.getBytes(StandardCharsets.UTF_8)));
        assertThat(writer.toMap()).containsEntry("title", "Report").containsEntry("author", "Li Lei");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save writes the PDF with the loaded values in its document information.
        writer.save(out);
        try (PDDocument doc = PDDocument.load(out.toByteArray())) {
            assertThat(doc.getDocumentInformation().getAuthor()).isEqualTo("Li Lei");
        }
    }

    @Test
    void recompressesJpegImages() throws Exception {
        try (PDDocument doc = PDDocument.load(pdf(1, true))) {
            COSName name = COSName.getPDFName("Im1");
            long before = ((PDImageXObject) doc.getPage(0).getResources().getXObject(name)).getCOSObject().getLength();
            // Quality 0.1 and 72 are passed to JpegCompressor, which works on the loaded document
            // in place. The Im1 stream must end up under half its former length.
            new JpegCompressor(doc, 0.1f, 72).compressImages();
            long after = ((PDImageXObject) doc.getPage(0).getResources().getXObject(name)).getCOSObject().getLength();
            assertThat(after).isLessThan(before / 2);
        }
    }

    @Test
    void flattensSignatureFields() throws Exception {
        try (PDDocument doc = PDDocument.load(pdf(1, false))) {
            // The field is linked both ways: the form is set on the catalog, and the widget has a
            // rectangle and a page, sits in the page's annotations and belongs to a field listed
            // in the form.
            PDAcroForm form = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(50, 50, 100, 50));
            widget.setPage(doc.getPage(0));
            doc.getPage(0).getAnnotations().add(widget);
            form.getFields().add(field);

            new SignatureFieldFlattener(doc).flatten();

            // Flattening leaves the form without fields.
            assertThat(form.getFields()).isEmpty();
        }
    }

    @Test
    void copiesSelectedPages() throws Exception {
        try (PDDocument doc = PDDocument.load(pdf(3, false))) {
            PdfPageCopier copier = new PdfPageCopier();
            // Page numbers are 1-based, so 3 selects the last page.
            copier.setPageNumbers(List.of(3));
            try (PDDocument copy = copier.copy(doc)) {
                assertThat(copy.getNumberOfPages()).isEqualTo(1);
                assertThat(text(copy, 1)).contains("Page 3");
            }
        }
    }

    @Test
    void licenceGateRefusesWithoutLicence() throws Exception {
        Path src = file("a.pdf", pdf(1, true));
        // The editor's trim reports the licence failure wrapped, while
        // PdfImageExtractor.extractImages throws LicenseException itself.
        assertThatThrownBy(() -> editor().trimPagesForPDF(src.toString(), dir.resolve("t.zip").toString(), new String[]{"1"}))
                .hasRootCauseInstanceOf(LicenseException.class);
        assertThatThrownBy(() -> new PdfImageExtractor(dir.toString()).extractImages(src.toString(), null, new ByteArrayOutputStream(), null))
                .isInstanceOf(LicenseException.class);
    }
}
