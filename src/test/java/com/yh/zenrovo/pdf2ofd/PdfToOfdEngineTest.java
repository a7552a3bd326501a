/*
 * Runs the Java PDF to OFD pipeline step by step, starting after the licence check, and inspects
 * the OFD package it writes. The first test builds a two-page PDF with metadata, text, filled
 * rectangles, an image, a square annotation, links between the pages and a nested embedded file.
 * It then drives font collection, page rendering, layout, annotation rendering, link attachment
 * and attachment copying in that order. The second test checks single helpers for rotated pages,
 * XYZ destinations, axial shading and Gouraud mesh shading. The last expects the full convert
 * entry point to throw without writing output.
 */
package com.yh.zenrovo.pdf2ofd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.convert.OfdConverter;
import com.yh.zenrovo.ofd.util.PdfOfdConverter;
import com.yh.zenrovo.page.render.PageRenderTask;
import com.yh.zenrovo.pdf.PdfPageUtils;
import com.yh.zenrovo.render.Annotation;
import com.yh.zenrovo.render.Attachment;
import com.yh.zenrovo.render.Font;
import com.yh.zenrovo.render.RenderableOfdDoc;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.function.PDFunctionType2;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType4;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;
import org.ofdrw.core.pageDescription.color.color.CT_GouraudShd;
import org.ofdrw.core.pageDescription.color.color.Segment;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.Rectangle;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;

/**
 * PDF转OFD（Java引擎）：转换在证书校验之后依次执行的各步骤
 */
class PdfToOfdEngineTest {

    @TempDir
    Path dir;

    /**
     * Builds a.pdf: each page has text and a blue rectangle, page 1 also has the test PNG, page 2
     * a red square annotation, each page links to the other, and note.txt is embedded in the name
     * tree.
     */
    private Path pdf() throws Exception {
        Path file = dir.resolve("a.pdf");
        List<PDAnnotationLink> links = new ArrayList<>();
        try (PDDocument doc = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("Quarterly report");
            info.setAuthor("Li Lei");
            info.setCreationDate(Calendar.getInstance());
            doc.setDocumentInformation(info);
            // Pages are counted from 1 here, so the texts read Hello page 1 and Hello page 2,
            // which the reader checks later.
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    // The text baseline sits at y 750, counted in points from the page bottom; the
                    // link boxes below are placed against it.
                    cs.newLineAtOffset(72, 750);
                    cs.showText("Hello page " + i);
                    cs.endText();
                    cs.setNonStrokingColor(Color.BLUE);
                    cs.addRect(72, 600, 100, 50);
                    cs.fill();
                    if (i == 1) {
                        cs.drawImage(PDImageXObject.createFromFile(TestFiles.png(dir).toString(), doc), 200, 600, 40, 40);
                    }
                }
                if (i == 2) {
                    PDAnnotationSquareCircle square = new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
                    square.setRectangle(new PDRectangle(300, 300, 80, 40));
                    square.setColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
                    // Appearances are built before the M entry is overwritten, so only the date is
                    // unusable.
                    square.constructAppearances();
                    // 无法解析的修改日期不影响注释转换
                    square.getCOSObject().setString(COSName.M, "not a date");
                    page.getAnnotations().add(square);
                }
                // 每页一个跳到另一页的链接；第二页的链接框底边在基线下5pt
                PDAnnotationLink link = new PDAnnotationLink();
                // Page 1's box spans y 735 to 760 around the baseline; page 2's spans 745 to 765.
                link.setRectangle(i == 1 ? new PDRectangle(72, 735, 120, 25) : new PDRectangle(72, 745, 120, 20));
                links.add(link);
                page.getAnnotations().add(link);
            }
            // 附件放在两层子节点之下的名称树中
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("note.txt");
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
            PDEmbeddedFilesNameTreeNode leaf = new PDEmbeddedFilesNameTreeNode();
            leaf.setNames(Map.of("note.txt", spec));
            PDEmbeddedFilesNameTreeNode middle = new PDEmbeddedFilesNameTreeNode();
            middle.setKids(List.of(leaf));
            PDEmbeddedFilesNameTreeNode root = new PDEmbeddedFilesNameTreeNode();
            root.setKids(List.of(middle));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(root);
            doc.getDocumentCatalog().setNames(names);
            // Destinations are set once both pages exist: link 0 on page 1 targets page index 1,
            // and link 1 on page 2 targets index 0.
            for (int i = 0; i < 2; i++) {
                PDPageFitDestination target = new PDPageFitDestination();
                target.setPage(doc.getPage(1 - i));
                links.get(i).setDestination(target);
            }
            doc.save(file.toFile());
        }
        return file;
    }

    @Test
    void convertsPagesTextShapesImagesLinksAndMetadata() throws Exception {
        Path out = dir.resolve("a.ofd");
        try (PDDocument source = PDDocument.load(pdf().toFile())) {
            // Scratch directory for the OFD being assembled; cleanDir removes it after the package
            // is written.
            RenderableOfdDoc doc = new RenderableOfdDoc(dir.resolve("work.ofd"));
            doc.getOfdDir().getOfd().getDocBody().setDocInfo(PdfOfdConverter.toDocInfo(source.getDocumentInformation()));
            Map<String, Font> fonts = new HashMap<>();
            // PageRenderTask fills both maps keyed by zero-based page index; they are read only
            // after all pages have been laid out.
            Map<Integer, List<Annotation>> annotations = new ConcurrentHashMap<>();
            Map<Integer, Map<String, Map<String, Object>>> links = new ConcurrentHashMap<>();
            // Fonts from every page are gathered in a first pass, so every page renders against
            // one shared font map.
            for (PDPage page : source.getPages()) {
                new PageRenderTask(page, fonts).collectFonts(page, fonts);
            }
            for (PDPage page : source.getPages()) {
                // indexOf gives the zero-based index used as the key in links and annotations.
                int index = source.getPages().indexOf(page);
                VirtualPage vPage = new VirtualPage(PdfPageUtils.getPageLayout(page));
                doc.addVPage(vPage);
                new PageRenderTask(index, page, vPage, fonts, source, doc, links, annotations, false, 0f)
                        .renderPage(page, index, vPage, fonts);
            }
            // Virtual pages must be laid out into OFD pages before annotations can be rendered
            // onto them.
            doc.parseVirtualPages();
            for (Map.Entry<Integer, List<Annotation>> entry : annotations.entrySet()) {
                for (Annotation annotation : entry.getValue()) {
                    doc.renderAnnotation(entry.getKey(), annotation);
                }
            }
            PdfToOfdConverter converter = new PdfToOfdConverter(dir.toString());
            // Gives the converter the link targets gathered during rendering, keyed by page index.
            ReflectionTestUtils.setField(converter, "linkTargetsByPage", links);
            List<org.ofdrw.core.basicStructure.pageObj.Page> ofdPages = new ArrayList<>();
            List<PageLayout> layouts = new ArrayList<>();
            Map<Integer, Object> pageRefs = new HashMap<>();
            // pageRefs maps each zero-based PDF page index to its OFD page object ID, which Goto
            // actions use as PageID.
            for (int i = 0; i < source.getNumberOfPages(); i++) {
                ofdPages.add(doc.getOfdDir().obtainDocDefault().getPages().getByIndex(i).getContent());
                layouts.add(PdfPageUtils.getPageLayout(source.getPage(i)));
                pageRefs.put(i, doc.getOfdDocument().getPages().getPages().get(i).getID().getId());
            }
            // Adds Goto actions where link boxes cover text; the later page 2 check depends on its
            // box matching even though the box bottom lies below the baseline.
            ReflectionTestUtils.invokeMethod(converter, "attachTextLinks", ofdPages, pageRefs, layouts, source.getPages());
            // getAttachments must descend through both Kids levels of the name tree to reach
            // note.txt.
            for (Attachment attachment : PdfPageUtils.getAttachments(source, dir.toString())) {
                doc.addAttachment(attachment);
            }
            try (OutputStream os = Files.newOutputStream(out)) {
                doc.writeTo(os);
            }
            doc.cleanDir();
        }

        try (OFDReader reader = new OFDReader(out)) {
            assertThat(reader.getNumberOfPages()).isEqualTo(2);
            ContentExtractor extractor = new ContentExtractor(reader);
            assertThat(String.join("", extractor.getPageContent(1))).contains("Hello page 1");
            assertThat(String.join("", extractor.getPageContent(2))).contains("Hello page 2");
        }
        // Title and author from the PDF's document information must appear in OFD.xml.
        assertThat(TestFiles.entry(out, "OFD.xml")).contains("Quarterly report", "Li Lei");
        assertThat(TestFiles.entry(out, "Doc_0/Attachments.xml")).contains("note.txt");
        String page1 = TestFiles.entry(out, "Doc_0/Pages/Page_0/Content.xml");
        assertThat(page1).contains("ImageObject", "PathObject", "TextObject");
        // The PNG drawn on page 1 is stored as a resource file under Doc_0/Res.
        assertThat(TestFiles.names(out)).anyMatch(n -> n.startsWith("Doc_0/Res/") && n.endsWith(".png"));
        assertThat(page1).contains("<ofd:Goto>", "PageID=");
        assertThat(TestFiles.entry(out, "Doc_0/Pages/Page_1/Content.xml")).contains("<ofd:Goto>");
        // The annotation of page index 1 survives its unparsable date and keeps a PathObject
        // appearance whose Boundary begins 0 0 210.
        assertThat(TestFiles.entry(out, "Doc_0/Annots/Page_1/Annot_0.xml")).contains("PathObject", "<ofd:Appearance Boundary=\"0 0 210");
    }

    @Test
    void convertsDestinationsShadingsAndRotatedPages() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            // A 90 degree rotation makes the converted width equal to A4's height.
            page.setRotation(90);
            doc.addPage(page);
            // 旋转页面的尺寸换算不改动页面自身的框
            assertThat(PdfPageUtils.getRotatedMediaBox(page).getWidth()).isEqualTo(PDRectangle.A4.getHeight());
            assertThat(page.getMediaBox().getWidth()).isEqualTo(PDRectangle.A4.getWidth());
            // 缩放因子没有单位，不按长度换算
            PDPageXYZDestination xyz = new PDPageXYZDestination();
            xyz.setPage(page);
            xyz.setLeft(10);
            xyz.setTop(700);
            xyz.setZoom(1f);
            // Map.of(0, 5) maps page index 0 to OFD page ID 5; a zoom of 1 must come back as 1.0,
            // not scaled like a length.
            assertThat(PdfOfdConverter.toDest(doc, xyz, Map.of(0, 5)).getZoom()).isEqualTo(1.0);
        }

        // 灰度的轴向渐变，函数取默认的 C0、C1
        PDShadingType2 axial = new PDShadingType2(new COSDictionary());
        axial.setShadingType(PDShading.SHADING_TYPE2);
        axial.setColorSpace(PDDeviceGray.INSTANCE);
        COSArray coords = new COSArray();
        coords.setFloatArray(new float[]{0, 0, 100, 0});
        axial.setCoords(coords);
        COSDictionary function = new COSDictionary();
        function.setInt(COSName.FUNCTION_TYPE, 2);
        COSArray domain = new COSArray();
        domain.setFloatArray(new float[]{0, 1});
        function.setItem(COSName.DOMAIN, domain);
        function.setInt(COSName.N, 1);
        axial.setFunction(new PDFunctionType2(function));
        // Coords run from (0,0) to (100,0) inside a 100 by 100 box; the two segments are black at
        // C0 and white at C1, gray 0 and 1 scaled to 0-255.
        List<Segment> segments = PdfOfdConverter.toAxialShading(axial, 0, new Rectangle(0, 0, 100, 100)).getSegments();
        assertThat(segments).extracting(segment -> segment.getColor().getValue().toString()).containsExactly("0 0 0", "255 255 255");

        // 灰度的三角网格渐变：第四个顶点的边标志为1，与上一个三角形的两个顶点组成新三角形
        COSStream mesh = new COSStream();
        mesh.setInt(COSName.SHADING_TYPE, 4);
        mesh.setInt(COSName.BITS_PER_FLAG, 8);
        mesh.setInt(COSName.BITS_PER_COORDINATE, 8);
        mesh.setInt(COSName.BITS_PER_COMPONENT, 8);
        mesh.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
        COSArray decode = new COSArray();
        // Decode maps 8-bit x and y to 0..255 and the gray byte to 0..1, so a gray byte of 255 is
        // white.
        decode.setFloatArray(new float[]{0, 255, 0, 255, 0, 1});
        mesh.setItem(COSName.DECODE, decode);
        COSArray background = new COSArray();
        // Background gray 1 must become white, 255 255 255.
        background.setFloatArray(new float[]{1});
        mesh.setItem(COSName.BACKGROUND, background);
        try (OutputStream os = mesh.createOutputStream()) {
            // Four vertices as flag, x, y, gray: (0,0,0,0), (0,100,0,255), (0,0,100,0),
            // (1,100,100,255).
            os.write(new byte[]{0, 0, 0, 0, 0, 100, 0, (byte) 255, 0, 0, 100, 0, 1, 100, 100, (byte) 255});
        }
        // The preemptive timeout fails the test after 10 seconds if reading the mesh never
        // finishes.
        CT_GouraudShd gouraud = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> PdfOfdConverter.toGouraudShading(new PDShadingType4(mesh), 0, null, new Matrix()));
        // All four vertices are kept; vertex 1, at x 100 with gray 255, is white.
        assertThat(gouraud.getPoints()).hasSize(4);
        assertThat(gouraud.getPoints().get(1).getColor().getValue().toString()).isEqualTo("255 255 255");
        assertThat(gouraud.getBackColor().getValue().toString()).isEqualTo("255 255 255");
    }

    @Test
    void conversionRefusesWithoutLicence() throws Exception {
        // Built like a normal conversion of the same PDF, but without a licence convert must throw
        // before anything reaches the stream.
        OfdConverter converter = new OfdConverter(dir.toString());
        converter.addSource(pdf());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThatThrownBy(() -> converter.convert(out)).isInstanceOf(RuntimeException.class);
        assertThat(out.size()).isZero();
    }
}
