/*
 * Runs the OFD processing jobs end to end on small OFD packages that TestFiles builds in each
 * test's temporary directory. The jobs covered are watermarking (as annotations or into page
 * content), merging with attachments, reading attachments and text, splitting pages, exporting
 * images, looking up template boxes, cleaning work directories and the licence gate. Public
 * operations go through SCLayoutEditor. Jobs that need a licence are entered by creating instances
 * with Objenesis, which runs no constructor, and then setting private fields and invoking private
 * methods through ReflectionTestUtils. Results are checked by reading zip entries of the output
 * and by reopening it with ofdrw's OFDReader.
 */
package com.yh.zenrovo.process.ofd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.api.SCLayoutEditor;
import com.yh.zenrovo.common.license.LicenseException;
import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.model.image.ImageParams;
import com.yh.zenrovo.common.model.param.SplitParam;
import com.yh.zenrovo.common.model.watermark.TextWatermark;
import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.ofdspec.Document;
import com.yh.zenrovo.ofdspec.Page;
import com.yh.zenrovo.ofdspec.TemplateForm;
import com.yh.zenrovo.page.render.OfdCleanTask;
import com.yh.zenrovo.process.ofd.combine.OfdImageExporter;
import com.yh.zenrovo.process.ofd.combine.OfdSplitter;
import com.yh.zenrovo.process.ofd.model.doc.OFDDocModel;
import com.yh.zenrovo.process.ofd.reader.AttachmentReader;
import com.yh.zenrovo.process.ofd.reader.PageTextReader;
import com.yh.zenrovo.process.ofd.reader.OfdZipDocumentLoader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.ObjenesisStd;
import org.ofdrw.reader.OFDReader;
import org.springframework.test.util.ReflectionTestUtils;

class OfdProcessJobsTest {

    /**
     * JUnit gives each test a fresh folder that is deleted afterwards. It serves as the editor's
     * working path and holds every input and output, so tests share no files.
     */
    @TempDir
    Path dir;

    private SCLayoutEditor editor() {
        // Fetched on each use with the test's temporary folder as working path.
        return SCLayoutEditor.getInstance(dir.toString());
    }

    private static List<Watermark> mark() {
        // One semi-transparent text mark. The last two hex digits of the colour, 80, are what the
        // annotation test expects back as Alpha="128", since 0x80 = 128.
        return List.of(new TextWatermark("CONFIDENTIAL", "宋体", 10d, "#FF000080", null));
    }

    @Test
    void addsWatermarkAsAnnotations() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "first page", "second page");
        // Two passes over a two-page file, so every page should end up with two annotation files.
        Path dest = watermarkedTwice(src);

        // The second pass must append to the annotation index, not replace it. Page folders are
        // numbered from 0, so the index lists Page_1 for the second page.
        assertThat(TestFiles.entry(dest, "Doc_0/Document.xml")).contains("Annotations.xml");
        assertThat(TestFiles.entry(dest, "Doc_0/Annotations.xml")).contains("Annots/Page_1/Annotation_1.xml", "Annots/Page_1/Annotation_2.xml");
        // The annotation must carry the watermark type, its text and the alpha, and no object may
        // take 0 as its ID.
        assertThat(TestFiles.entry(dest, "Doc_0/Annots/Page_0/Annotation_1.xml"))
                .contains("Type=\"Watermark\"", ">CONFIDENTIAL<", "Alpha=\"128\"").doesNotContain(" ID=\"0\"");
        // Reopening with OFDReader shows the package stays readable and keeps both pages.
        try (OFDReader reader = new OFDReader(dest)) {
            assertThat(reader.getNumberOfPages()).isEqualTo(2);
        }
    }

    /**
     * 以注释方式添加两次水印，每页有两个水印注释文件
     */
    private Path watermarkedTwice(Path src) throws Exception {
        // Each pass reads the previous output, so the second pass sees and keeps the first pass's
        // annotations.
        Path once = dir.resolve("wm1.ofd");
        Path twice = dir.resolve("wm2.ofd");
        editor().addWatermarkToOFD(src.toString(), once.toString(), mark());
        editor().addWatermarkToOFD(once.toString(), twice.toString(), mark());
        return twice;
    }

    @Test
    void addsWatermarkIntoPageContent() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "first page");
        Path dest = dir.resolve("wm.ofd");

        // Content mode writes the mark into the page's Content.xml beside the original text.
        editor().addWatermarkToOFDToContent(src.toString(), dest.toString(), mark());

        String content = TestFiles.entry(dest, "Doc_0/Pages/Page_0/Content.xml");
        assertThat(content).contains(">CONFIDENTIAL<", ">first page<");
        // entry returns null for a missing part, so no annotation index is created in this mode.
        assertThat(TestFiles.entry(dest, "Doc_0/Annotations.xml")).isNull();
    }

    @Test
    void mergesDocumentsAndRenumbersIds() throws Exception {
        // 第一个文档每页有两个水印注释文件，两个文档各带一个同名附件
        Path a = dir.resolve("a-att.ofd");
        Path b = dir.resolve("b-att.ofd");
        // The true flag is passed to TestFiles.ofd for both inputs, as it is in the image export
        // test, where it yields one image on the page.
        editor().addAttachmentToOFD(watermarkedTwice(TestFiles.ofd(dir, "a.ofd", true, "a1", "a2")).toString(), a.toString(),
                List.of(new AttachmentModel("note", "txt", "from a".getBytes(StandardCharsets.UTF_8))));
        editor().addAttachmentToOFD(TestFiles.ofd(dir, "b.ofd", true, "b1").toString(), b.toString(),
                List.of(new AttachmentModel("note", "txt", "from b".getBytes(StandardCharsets.UTF_8))));
        Path dest = dir.resolve("merged.ofd");

        // mergeMultipleOFD reports success as a boolean. Document a's two pages plus b's one give
        // 3 pages.
        assertThat(editor().mergeMultipleOFD(List.of(a.toString(), b.toString()), dest.toString())).isTrue();

        try (OFDReader reader = new OFDReader(dest)) {
            assertThat(reader.getNumberOfPages()).isEqualTo(3);
        }
        // Only a's 2 pages carry annotations, at 2 files each, giving 4 entries. No nulls means
        // every FileLoc resolved to an existing entry, and no duplicates means the renumbered
        // files stayed distinct.
        assertThat(filesListedIn(dest, "Doc_0/Annotations.xml")).hasSize(4).doesNotContainNull().doesNotHaveDuplicates();
        // Both attachments named note survive the merge: their files still hold each source's own
        // text.
        assertThat(filesListedIn(dest, "Doc_0/Attachments.xml")).containsExactlyInAnyOrder("from a", "from b");
        // 每个对象ID在合并后的文档中唯一，图像引用指向合并后的资源ID
        Set<String> ids = new HashSet<>();
        // DocumentRes.xml is read once so each image reference below can be checked against it.
        String resources = TestFiles.entry(dest, "Doc_0/DocumentRes.xml");
        for (String name : TestFiles.names(dest)) {
            if (name.endsWith(".xml")) {
                String content = TestFiles.entry(dest, name);
                // The leading space in the pattern keeps ResourceID out of this match, so only
                // object IDs are collected, across every XML part of the package.
                Matcher id = Pattern.compile(" ID=\"(\\d+)\"").matcher(content);
                while (id.find()) {
                    assertThat(ids.add(id.group(1))).as("duplicate ID " + id.group(1)).isTrue();
                }
                // Each ResourceID must appear as an ID in DocumentRes.xml. This is a substring
                // check, so it shows only that such ID text exists there.
                Matcher image = Pattern.compile("ResourceID=\"(\\d+)\"").matcher(content);
                while (image.find()) {
                    assertThat(resources).contains("ID=\"" + image.group(1) + "\"");
                }
            }
        }
        // Requiring more than three distinct IDs stops the uniqueness loop from passing when it
        // finds few or none.
        assertThat(ids).hasSizeGreaterThan(3);
    }

    /**
     * 索引文件中各 FileLoc 所指文件的内容
     */
    private static List<String> filesListedIn(Path ofd, String index) throws Exception {
        List<String> contents = new ArrayList<>();
        // FileLoc paths are resolved against Doc_0, so this helper serves only the first document.
        // A FileLoc whose entry is missing adds null, which callers assert against.
        Matcher loc = Pattern.compile("<ofd:FileLoc>([^<]+)</ofd:FileLoc>").matcher(TestFiles.entry(ofd, index));
        while (loc.find()) {
            contents.add(TestFiles.entry(ofd, "Doc_0/" + loc.group(1)));
        }
        return contents;
    }

    @Test
    void appendsAttachmentsAndReadsThemBack() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "page");
        Path dest = dir.resolve("att.ofd");
        AttachmentModel model = new AttachmentModel("note", "txt", "hello".getBytes(StandardCharsets.UTF_8));

        editor().addAttachmentToOFD(src.toString(), dest.toString(), List.of(model));

        // Name and format are stored as separate attributes, while the reader below asks for the
        // joined name note.txt.
        assertThat(TestFiles.entry(dest, "Doc_0/Attachments.xml")).contains("Name=\"note\"", "Format=\"txt\"");
        // 读取附件的代码位于证书校验之后，这里从校验之后开始
        AttachmentReader reader = openBehindLicence(AttachmentReader.class, dest);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeAttachments takes name.format strings. For the single attachment requested, the
        // stream receives exactly its raw bytes.
        reader.writeAttachments(List.of("note.txt"), out);
        assertThat(out.toString(StandardCharsets.UTF_8)).isEqualTo("hello");
    }

    @Test
    void readsPageText() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "alpha", "beta");
        PageTextReader reader = openBehindLicence(PageTextReader.class, src);

        // Page selectors are 1-based strings but the returned map is keyed from 0: asking for "2"
        // yields only key 1, which holds the second page's text.
        Map<Integer, String> text = reader.extractPageText(new String[]{"2"});

        assertThat(text).containsOnlyKeys(1);
        assertThat(text.get(1)).contains("beta");
    }

    @Test
    void splitsSelectedPages() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "alpha", "beta", "gamma");
        // The output stream passed here is never read. The part is looked for on disk instead.
        OfdSplitter splitter = new OfdSplitter(dir.toString(), src.toString(), new ByteArrayOutputStream(),
                new SplitParam(false, new String[]{"2-3"}));
        Path parts = Files.createDirectories(dir.resolve("parts"));
        // splitPages writes into tempDir, so it is pointed at a known folder where the output can
        // be found.
        ReflectionTestUtils.setField(splitter, "tempDir", parts);
        // The first document's Document.xml supplies the page list that splitPages chooses from.
        Document document = splitter.readXmlFile(splitter.getDocRoot(0), Document.class);

        // Page numbers are 1-based: 2 and 3 pick beta and gamma. The label 2-3 becomes the part's
        // file name.
        ReflectionTestUtils.invokeMethod(splitter, "splitPages", document.getPages().getPage(), List.of(2, 3), "2-3");

        Path part = parts.resolve("2-3.ofd");
        try (OFDReader reader = new OFDReader(part)) {
            assertThat(reader.getNumberOfPages()).isEqualTo(2);
        }
        // The part keeps the source's page folder names. The source holds alpha in Page_0, so
        // Page_1 and Page_2 are the second and third pages.
        String all = String.join("", TestFiles.entry(part, "Doc_0/Pages/Page_1/Content.xml"),
                TestFiles.entry(part, "Doc_0/Pages/Page_2/Content.xml"));
        assertThat(all).contains("beta", "gamma").doesNotContain("alpha");
    }

    @Test
    void exportsImages() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", true, "page");
        // The loader must be opened before loadDocuments and is closed in finally, so it is
        // released even when an assertion fails.
        OfdZipDocumentLoader loader = new OfdZipDocumentLoader();
        loader.open(src.toFile());
        try {
            OFDDocModel model = loader.loadDocuments().get(0);
            Path out = Files.createDirectories(dir.resolve("images"));
            for (Page.Content.Layer layer : model.loadAllPages().get(0).getContent().getLayer()) {
                // exportGraphic is private and static, so it is invoked on the class, once for
                // each layer of the first page, with default ImageParams.
                ReflectionTestUtils.invokeMethod(OfdImageExporter.class, "exportGraphic", layer, model, out, new ImageParams());
            }
            try (var files = Files.list(out)) {
                // The package built with the image flag yields exactly one PNG.
                assertThat(files.map(p -> p.getFileName().toString())).singleElement().asString().endsWith(".png");
            }
        } finally {
            loader.close();
        }
    }

    @Test
    void findsTemplateBoxesBesideUnnamedBoxes() {
        TemplateForm.Page.Box.Items items = new TemplateForm.Page.Box.Items();
        items.setName("list");
        items.setItemList(new ArrayList<>());
        TemplateForm.Page page = new TemplateForm.Page();
        page.setPageID("1");
        // A PageCount box with no name set comes before the named Items box, so a lookup by name
        // has to pass over unnamed boxes.
        page.setBoxList(List.of(new TemplateForm.Page.Box.PageCount(), items));
        TemplateForm form = new TemplateForm();
        form.setPageList(List.of(page));

        // Both lookups must hand back the very Items instance.
        assertThat(form.getBoxListByPageIDAndName("1", "list")).containsExactly(items);
        assertThat(form.getMaxItemBoxByPageIDAndName("1", "list")).isSameAs(items);
    }

    @Test
    void cleansWorkDirectories() throws Exception {
        // 没有渲染上下文时删除目录
        Path render = Files.createDirectories(dir.resolve("render"));
        // run is called directly on this thread, so the deletion can be checked straight after.
        new OfdCleanTask(null, render.toString()).run();
        assertThat(render).doesNotExist();

        // 解析失败时删除复制文件的工作目录
        Path work = Files.createDirectories(dir.resolve("work"));
        com.yh.zenrovo.process.ofd.reader.OfdDocumentLoader loader =
                new ObjenesisStd().newInstance(com.yh.zenrovo.process.ofd.reader.OfdDocumentLoader.class);
        ReflectionTestUtils.setField(loader, "workDir", work);
        // The copied file holds plain text, so parseOfd fails. The work folder must be gone
        // afterwards, together with the copy inside it.
        ReflectionTestUtils.setField(loader, "tempFile", Files.writeString(work.resolve("copy"), "not an ofd"));
        assertThatThrownBy(() -> ReflectionTestUtils.invokeMethod(loader, "parseOfd")).isInstanceOf(RuntimeException.class);
        assertThat(work).doesNotExist();
    }

    @Test
    void licenceGateRefusesWithoutLicence() throws Exception {
        Path src = TestFiles.ofd(dir, "a.ofd", false, "page");
        // The constructor's licence check fails wrapped, with LicenseException as root cause,
        // while OfdImageExporter.export throws it unwrapped.
        assertThatThrownBy(() -> new PageTextReader(dir.toString(), src.toString()))
                .hasRootCauseInstanceOf(LicenseException.class);
        assertThatThrownBy(() -> new OfdImageExporter(dir.toString()).export(src.toString(), "k", new ByteArrayOutputStream(), null))
                .isInstanceOf(LicenseException.class);
        assertThatThrownBy(() -> editor().trimPagesForOFD(src.toString(), dir.resolve("t.ofd").toString(), new String[]{"1"}))
                .hasRootCauseInstanceOf(LicenseException.class);
    }

    /**
     * 不经过构造方法（其中的证书校验）打开文档，从校验之后的解析开始
     */
    static <T> T openBehindLicence(Class<T> type, Path ofd) {
        // No constructor runs, so the licence check is skipped and parseOfd works only from
        // tempFile, which is set to the given file directly.
        T reader = new ObjenesisStd().newInstance(type);
        ReflectionTestUtils.setField(reader, "tempFile", ofd);
        // parseOfd is private and is invoked reflectively. Failures surface from invokeMethod.
        ReflectionTestUtils.invokeMethod(reader, "parseOfd");
        return reader;
    }
}
