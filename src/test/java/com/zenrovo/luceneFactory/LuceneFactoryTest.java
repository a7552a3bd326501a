/*
 * Builds small OFDs on disk and indexes them with LuceneFactory, either with no index directory
 * (null and true) or in a prefixed folder (false). It then checks which pages a keyword is found
 * on and that each hit carries one four-number boundary per character. Further tests cover the
 * YHHelp path and delta helpers, and the temp cleaner, which must spare index folders. No Spring
 * context is started.
 */
package com.zenrovo.luceneFactory;

import static org.assertj.core.api.Assertions.assertThat;

import com.yh.zenrovo.TestFiles;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.license.LicenseCheckListener;
import com.yh.zenrovo.util.ZipUtils;
import com.zenrovo.data.SearchResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;
import org.junit.jupiter.api.io.TempDir;

class LuceneFactoryTest {

    @TempDir
    Path dir;

    /**
     * Three pages, indexed 0 to 2; needle appears only on pages 1 and 2.
     */
    private Path ofd() throws Exception {
        return TestFiles.ofd(dir, "a.ofd", false, "nothing here", "find the needle now", "another needle page");
    }

    private static void assertFoundOnPage(List<SearchResult> results, int pageIndex, String keyword) {
        SearchResult hit = results.stream().filter(r -> r.pageIndex == pageIndex).findFirst().orElseThrow();
        assertThat(hit.resultList).isNotEmpty();
        assertThat(hit.resultList.get(0).keyword).isEqualTo(keyword);
        // One boundary per character, each made of four space-separated numbers, so needle gives
        // six.
        assertThat(hit.resultList.get(0).boundaryList).hasSize(keyword.length()).allMatch(b -> b.split(" ").length == 4);
    }

    @Test
    void indexesInMemoryAndFindsKeywordWithPosition() throws Exception {
        LuceneFactory factory = new LuceneFactory(null, ofd().toString(), true, 2);
        factory.makeIndexDirectory();

        List<SearchResult> results = factory.searchByKeyword(0, 0, List.of("needle"));

        assertThat(results).extracting(r -> r.pageIndex).containsExactly(1, 2);
        assertFoundOnPage(results, 1, "needle");
        // 末页结尾的词
        assertFoundOnPage(factory.searchByKeyword(0, 0, List.of("page")), 2, "page");
        // 完全落在上一页借用文字中的词只报告一次
        assertThat(factory.searchByKeyword(0, 0, List.of("ano"))).extracting(r -> r.pageIndex).containsExactly(2);
    }

    @Test
    void findsKeywordsWithQuerySyntaxAndBeforeEmptyPages() throws Exception {
        // 第二页的文字坐标无法解析，该页没有文字
        Path ofd = TestFiles.ofd(dir, "b.ofd", false, "call f(x now", "unreadable");
        // Breaking the first Boundary attribute and writing the entry back leaves page 1
        // unreadable while page 0 stays intact.
        String page = TestFiles.entry(ofd, "Doc_0/Pages/Page_1/Content.xml").replaceFirst("Boundary=\"[^\"]*\"", "Boundary=\"bad\"");
        Files.write(ofd, ZipUtils.updateEntryText(Files.readAllBytes(ofd), "Doc_0/Pages/Page_1/Content.xml", page));
        LuceneFactory factory = new LuceneFactory(null, ofd.toString(), true, 2);
        factory.makeIndexDirectory();

        // f(x has an unmatched parenthesis, yet it is found as literal text on page 0.
        assertFoundOnPage(factory.searchByKeyword(0, 0, List.of("f(x")), 0, "f(x");
    }

    @Test
    void readsObjectsOnOneLineLeftToRight() throws Exception {
        // 页面下部同一行的两个文字对象，右边的略高 1mm
        Path ofd = dir.resolve("line.ofd");
        // Closing the OFDDoc writes the file, so indexing comes after this block.
        try (OFDDoc doc = new OFDDoc(ofd)) {
            VirtualPage page = new VirtualPage(PageLayout.A4());
            // RIGHT is added first, at x 100 against x 20 for LEFT, so finding LEFTRIGHT shows the
            // line is read by x rather than in insertion order, despite the 1 mm offset.
            page.add(paragraph("RIGHT", 100d, 200d));
            page.add(paragraph("LEFT", 20d, 201d));
            doc.addVPage(page);
        }
        LuceneFactory factory = new LuceneFactory(null, ofd.toString(), true, 2);
        factory.makeIndexDirectory();

        assertFoundOnPage(factory.searchByKeyword(0, 0, List.of("LEFTRIGHT")), 0, "LEFTRIGHT");
    }

    private static Paragraph paragraph(String text, double x, double y) {
        Paragraph paragraph = new Paragraph(text, 5d);
        paragraph.setPosition(Position.Absolute).setX(x).setY(y).setWidth(50d);
        return paragraph;
    }

    @Test
    void resolvesPathsAndRepeatedDeltas() {
        // Whether or not the second path starts with a slash, the result here is the first path
        // unchanged.
        assertThat(com.zenrovo.ofdReadFactory.YHHelp.getZipFilePath("Doc_0/Document.xml", "/OFD.xml")).isEqualTo("Doc_0/Document.xml");
        assertThat(com.zenrovo.ofdReadFactory.YHHelp.getZipFilePath("Doc_0/Document.xml", "OFD.xml")).isEqualTo("Doc_0/Document.xml");
        // Plain values pass through, while a g group expands into repeats: g 3 3 gives three 3s
        // and g 2 2 gives two 2s.
        assertThat(com.zenrovo.ofdReadFactory.YHHelp.getDeltaList("1 g 3 3 2")).containsExactly("1", "3", "3", "3", "2");
        assertThat(com.zenrovo.ofdReadFactory.YHHelp.getDeltaList("g 2 2")).containsExactly("2", "2");
    }

    @Test
    void indexesOnDiskAndFindsSeveralKeywords() throws Exception {
        Path index = Files.createDirectories(dir.resolve(AppConstants.INDEX_PREFIX + "a"));
        // Given a directory and false, the constructor builds the index itself, so no
        // makeIndexDirectory call comes before getStatus.
        LuceneFactory factory = new LuceneFactory(index, ofd().toString(), false, 2);
        assertThat(factory.getStatus()).isTrue();

        List<SearchResult> results = factory.searchByKeyword(0, 0, List.of("find", "another"));

        assertFoundOnPage(results, 1, "find");
        assertFoundOnPage(results, 2, "another");
        // search returns character offsets: in "a needle, a needle" the word starts at 2 and 12.
        assertThat(factory.search("a needle, a needle", "needle")).containsExactly(2, 12);
        factory.destroyIndex();
        // After destroyIndex a search yields an empty list rather than an exception.
        assertThat(factory.searchByKeyword(0, 0, List.of("find"))).isEmpty();
    }

    @Test
    void tempCleanerKeepsIndexFolders() throws Exception {
        // Works in the application's real temp folder, not the JUnit one.
        Path temp = Paths.get(AppConstants.TEMP_PATH);
        Path index = Files.createDirectories(temp.resolve(AppConstants.INDEX_PREFIX + "keep"));
        Files.writeString(index.resolve("segments_1"), "x");
        Path stale = Files.createDirectories(temp.resolve("stale"));
        Files.writeString(stale.resolve("a.xml"), "x");

        new LicenseCheckListener().removeStaleFiles();

        // removeStaleFiles deleted the plain folder but kept the one named with INDEX_PREFIX.
        assertThat(index.resolve("segments_1")).exists();
        assertThat(stale).doesNotExist();
    }
}
