package com.yh.zenrovo.pdf2ofd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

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
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.reader.ContentExtractor;
import org.ofdrw.reader.OFDReader;

/**
 * PDF转OFD（Java引擎）：转换在证书校验之后依次执行的各步骤
 */
class PdfToOfdEngineTest {

    @TempDir
    Path dir;

    private Path pdf() throws Exception {
        Path file = dir.resolve("a.pdf");
        List<PDAnnotationLink> links = new ArrayList<>();
        try (PDDocument doc = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("Quarterly report");
            info.setAuthor("Li Lei");
            info.setCreationDate(Calendar.getInstance());
            doc.setDocumentInformation(info);
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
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
                    square.constructAppearances();
                    page.getAnnotations().add(square);
                }
                // 每页一个跳到另一页的链接；第二页的链接框底边在基线下5pt
                PDAnnotationLink link = new PDAnnotationLink();
                link.setRectangle(i == 1 ? new PDRectangle(72, 735, 120, 25) : new PDRectangle(72, 745, 120, 20));
                links.add(link);
                page.getAnnotations().add(link);
            }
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
            RenderableOfdDoc doc = new RenderableOfdDoc(dir.resolve("work.ofd"));
            doc.getOfdDir().getOfd().getDocBody().setDocInfo(PdfOfdConverter.toDocInfo(source.getDocumentInformation()));
            Map<String, Font> fonts = new HashMap<>();
            Map<Integer, List<Annotation>> annotations = new ConcurrentHashMap<>();
            Map<Integer, Map<String, Map<String, Object>>> links = new ConcurrentHashMap<>();
            for (PDPage page : source.getPages()) {
                new PageRenderTask(page, fonts).collectFonts(page, fonts);
            }
            for (PDPage page : source.getPages()) {
                int index = source.getPages().indexOf(page);
                VirtualPage vPage = new VirtualPage(PdfPageUtils.getPageLayout(page));
                doc.addVPage(vPage);
                new PageRenderTask(index, page, vPage, fonts, source, doc, links, annotations, false, 0f)
                        .renderPage(page, index, vPage, fonts);
            }
            doc.parseVirtualPages();
            for (Map.Entry<Integer, List<Annotation>> entry : annotations.entrySet()) {
                for (Annotation annotation : entry.getValue()) {
                    doc.renderAnnotation(entry.getKey(), annotation);
                }
            }
            PdfToOfdConverter converter = new PdfToOfdConverter(dir.toString());
            ReflectionTestUtils.setField(converter, "linkTargetsByPage", links);
            List<org.ofdrw.core.basicStructure.pageObj.Page> ofdPages = new ArrayList<>();
            List<PageLayout> layouts = new ArrayList<>();
            Map<Integer, Object> pageRefs = new HashMap<>();
            for (int i = 0; i < source.getNumberOfPages(); i++) {
                ofdPages.add(doc.getOfdDir().obtainDocDefault().getPages().getByIndex(i).getContent());
                layouts.add(PdfPageUtils.getPageLayout(source.getPage(i)));
                pageRefs.put(i, doc.getOfdDocument().getPages().getPages().get(i).getID().getId());
            }
            ReflectionTestUtils.invokeMethod(converter, "attachTextLinks", ofdPages, pageRefs, layouts, source.getPages());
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
        assertThat(TestFiles.entry(out, "OFD.xml")).contains("Quarterly report", "Li Lei");
        String page1 = TestFiles.entry(out, "Doc_0/Pages/Page_0/Content.xml");
        assertThat(page1).contains("ImageObject", "PathObject", "TextObject");
        assertThat(TestFiles.names(out)).anyMatch(n -> n.startsWith("Doc_0/Res/") && n.endsWith(".png"));
        assertThat(page1).contains("<ofd:Goto>", "PageID=");
        assertThat(TestFiles.entry(out, "Doc_0/Pages/Page_1/Content.xml")).contains("<ofd:Goto>");
        assertThat(TestFiles.entry(out, "Doc_0/Annots/Page_1/Annot_0.xml")).contains("PathObject", "<ofd:Appearance Boundary=\"0 0 210");
    }

    @Test
    void conversionRefusesWithoutLicence() throws Exception {
        OfdConverter converter = new OfdConverter(dir.toString());
        converter.addSource(pdf());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThatThrownBy(() -> converter.convert(out)).isInstanceOf(RuntimeException.class);
        assertThat(out.size()).isZero();
    }
}
