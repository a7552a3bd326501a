/*
 * Builds a Lucene index of per-page text read from an OFD file, then searches it for keywords and
 * maps each hit back to per-character boundary strings. The constructor opens either an in-memory
 * directory or an existing disk directory, and builds the index itself only when the disk
 * directory is empty. Each indexed page stores its own text followed by a few characters borrowed
 * from the following page, so a keyword that crosses a page break can still be found.
 * searchByKeyword splits such a hit into a part for the current page and a part for the next page.
 * Both indexing and searching fan work out to a fixed thread pool and wait for it. The status flag
 * records whether an index is ready. destroyIndex empties the index, and search offers a separate
 * bad-character-rule substring scan.
 */
package com.zenrovo.luceneFactory;

import com.zenrovo.data.KeywordInfo;
import com.zenrovo.data.SearchResult;
import com.zenrovo.ofdReadFactory.OFDReadFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class LuceneFactory {
    /**
     * Random per-instance id added to every log message, so that output from several factories can
     * be told apart.
     */
    private final UUID uuid = UUID.randomUUID();
    private static final Logger logger = Logger.getLogger(LuceneFactory.class.getName());
    /**
     * Becomes true when makeIndexDirectory commits, or when the constructor finds a non-empty
     * index directory; otherwise it stays false.
     */
    private boolean status;
    /**
     * The constructor fixes this and docVersion at -1, and makeIndexDirectory uses that pair to
     * choose the OFDReadFactory constructor that takes only the file and the pool size.
     */
    private final int docIndex;
    private final int docVersion;
    private Directory directory;
    private final File ofdFile;
    /**
     * Sets the thread count of the pool created by each indexing or search call, and is also
     * passed to OFDReadFactory.
     */
    private final int fixedThreadPoolNum;

    public LuceneFactory(Path indexPath, String ofdFilePath, boolean isRam, int fixedThreadPoolNum) throws IOException {
        this.ofdFile = new File(ofdFilePath);
        this.docIndex = -1;
        this.docVersion = -1;
        this.fixedThreadPoolNum = fixedThreadPoolNum;
        // With a RAM directory, indexPath is ignored and no index is built here, so
        // makeIndexDirectory must be called before any search can find anything.
        if (isRam) {
            this.directory = new RAMDirectory();
        } else {
            File file = indexPath.toFile();
            // A disk index requires an existing directory; nothing is created on demand.
            if (!file.exists() || !file.isDirectory()) {
                throw new FileNotFoundException("目录不存在: " + file.getAbsolutePath());
            }
            this.directory = FSDirectory.open(file);
            // 如果索引目录为空，生成索引
            if (null == file.listFiles() || file.listFiles().length == 0) {
                makeIndexDirectory();
            } else {
                // 如果索引目录已有内容，直接视为成功
                this.status = true;
            }
        }
        logger.info("lucene工厂" + uuid.toString() + "已创建");
    }

    /**
     * 生成索引目录
     */
    public void makeIndexDirectory() {
        logger.info("lucene工厂" + uuid.toString() + "正在获取OFD文件信息");
        OFDReadFactory ofdReadFactory;
        if (this.docIndex == -1 && this.docVersion == -1) {
            ofdReadFactory = new OFDReadFactory(this.ofdFile, this.fixedThreadPoolNum);
        } else {
            ofdReadFactory = new OFDReadFactory(this.docIndex, this.docVersion, this.ofdFile, this.fixedThreadPoolNum);
        }
        // The list is read by position: entry i+1 is taken as the page that follows entry i, both
        // for borrowing text and for nothing else.
        List<SearchResult> searchResults = ofdReadFactory.getSearchResult();
        long startTime = System.nanoTime();
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_43, new StandardAnalyzer(Version.LUCENE_43));
        // One writer is shared by every task. Because IndexWriter accepts concurrent addDocument
        // calls, documents land in the order the threads finish rather than in page order.
        try (IndexWriter writer = new IndexWriter(directory, config)) {
            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(this.fixedThreadPoolNum);
            for (int i = 0; i < searchResults.size(); i++) {
                int finalI = i;
                fixedThreadPool.execute(() -> {
                    SearchResult searchResult = searchResults.get(finalI);
                    // Pages without text are skipped, and only the first KeywordInfo of each page
                    // is indexed.
                    if (searchResult == null || searchResult.resultList == null || searchResult.resultList.isEmpty()) {
                        return;
                    }

                    Document doc = new Document();
                    // StringField values are not tokenized, so the exact TermQuery on docIndex and
                    // version in searchByKeyword can match the decimal string stored here.
                    doc.add(new StringField("pageIndex", String.valueOf(searchResult.pageIndex), Field.Store.YES));
                    doc.add(new StringField("docIndex", String.valueOf(searchResult.docIndex), Field.Store.YES));
                    doc.add(new StringField("version", String.valueOf(searchResult.version), Field.Store.YES));
                    // Every boundary is followed by a comma, so the string always ends with one;
                    // searchByKeyword depends on that trailing empty element when it splits.
                    StringBuilder boundaryListStr = new StringBuilder();
                    for (String boundary : searchResult.resultList.get(0).boundaryList) {
                        boundaryListStr.append(boundary).append(",");
                    }

                    String content = searchResult.resultList.get(0).keyword;
                    // Records the length of the page's own text before any borrowing; the search
                    // uses it to tell own characters from borrowed ones.
                    doc.add(new StringField("fontNumber", String.valueOf(searchResult.resultList.get(0).keyword.length()), Field.Store.YES));

                    // 如果下一页的索引在范围，则拼接下一页内容进行存储
                    if ((finalI + 1) < searchResults.size() && null != searchResults.get(finalI + 1)
                            && null != searchResults.get(finalI + 1).resultList && !searchResults.get(finalI + 1).resultList.isEmpty()
                            && null != searchResults.get(finalI + 1).resultList.get(0).keyword) {
                        // Borrows min(5, length - 1) characters of the next page. A next page
                        // "abcdef" adds "abcde"; a next page "abc" adds only "ab". One boundary is
                        // appended per borrowed character.
                        for (int j = 0; j < 5; j++) {
                            String nextPageContent = searchResults.get(finalI + 1).resultList.get(0).keyword;

                            // 获取下一页对应的boundary
                            List<String> nextPageBoundaryList = searchResults.get(finalI + 1).resultList.get(0).boundaryList;
                            if (j < nextPageContent.length() - 1) {
                                content = content + nextPageContent.charAt(j);
                                boundaryListStr.append(nextPageBoundaryList.get(j)).append(",");
                            }
                        }
                    }

                    // Content is analyzed by StandardAnalyzer for querying and stored verbatim for
                    // the indexOf scan during search.
                    doc.add(new TextField("content", content, Field.Store.YES));
                    doc.add(new TextField("boundaryList", boundaryListStr.toString(), Field.Store.YES));
                    try {
                        // A failed add loses only this page; the other tasks carry on.
                        writer.addDocument(doc);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
            // Waits up to one hour for all tasks. On timeout the thrown exception reaches the
            // outer catch before commit, so status stays false.
            fixedThreadPool.shutdown();
            if (!fixedThreadPool.awaitTermination(1, TimeUnit.HOURS)) {
                logger.info("lucene工厂" + uuid.toString() + "创建索引超时");
                System.out.println("索引创建超时");
                throw new Exception("索引创建超时");
            } else {
                long endTime = System.nanoTime();
                double elapsedTimeInSeconds = (endTime - startTime) / 1_000_000_000.0;
                DecimalFormat df = new DecimalFormat("#.####");
                String formattedElapsedTime = df.format(elapsedTimeInSeconds);
                System.out.println("创建索引花费时间: " + formattedElapsedTime + " 秒");
                System.out.println("索引创建完成.");
            }
            // Commit makes the added documents visible to the DirectoryReader opened in
            // searchByKeyword.
            writer.commit();
            this.status = true;
            writer.close();
            logger.info("lucene工厂" + uuid.toString() + "创建索引完成");
        } catch (Exception e) {
            logger.info("lucene工厂" + uuid.toString() + "创建索引异常");
            e.printStackTrace();
        }
    }

    /**
     * 根据关键字查询文本内容
     * @param docIndex 文档编号
     * @param docVersion 文档版本号
     * @param keywords 关键字
     * @return 按照页码正序排序
     */
    public List<SearchResult> searchByKeyword(int docIndex, int docVersion, List<String> keywords) {
        long startTime = System.nanoTime();
        logger.info("lucene工厂" + uuid.toString() + "开始查询，关键字为:" + keywords.toString());
        // 多个线程同时写入结果，需要同步
        List<SearchResult> searchResults = Collections.synchronizedList(new ArrayList<>());
        // The reader stays open until the try ends, which is after the pool has finished, so the
        // tasks can still load stored documents.
        try (DirectoryReader reader = DirectoryReader.open(directory)) {
            // 创建针对docIndex字段的term查询条件
            Term docIndexTerm = new Term("docIndex", String.valueOf(docIndex));
            Query docIndexQuery = new TermQuery(docIndexTerm);

            // 创建针对version字段的term查询条件
            Term versionTerm = new Term("version", String.valueOf(docVersion));
            Query versionQuery = new TermQuery(versionTerm);

            // 创建一个布尔查询，将多个查询条件组合起来
            BooleanQuery booleanQuery = new BooleanQuery();
            booleanQuery.add(docIndexQuery, BooleanClause.Occur.MUST);
            booleanQuery.add(versionQuery, BooleanClause.Occur.MUST);

            // 将查询关键字添加到查询条件中
            for (int i = 0; i < keywords.size(); i++) {
                QueryParser contentParser = new QueryParser(Version.LUCENE_43, "content", new StandardAnalyzer(Version.LUCENE_43));
                // Query-syntax characters such as quotes or colons are escaped, so each keyword is
                // searched as written.
                Query contentQuery = contentParser.parse(QueryParser.escape(keywords.get(i)));
                // Because the query also has MUST clauses, these SHOULD clauses only affect
                // scoring. Every page of the given document and version is returned, and the real
                // keyword filtering is the indexOf scan in each task.
                booleanQuery.add(contentQuery, BooleanClause.Occur.SHOULD);
            }

            IndexSearcher searcher = new IndexSearcher(reader);

            // 查询，指定最大返回文档数量
            TopDocs topDocs = searcher.search(booleanQuery, Integer.MAX_VALUE);

            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(this.fixedThreadPoolNum);
            // One task per returned page. Each task loops over all keywords and yields a separate
            // SearchResult per keyword.
            for (int i = 0; i < topDocs.scoreDocs.length; i++) {
                int finalI = i;
                fixedThreadPool.execute(() -> {
                    try {
                        for (int k = 0; k < keywords.size(); k++) {
                            String keyword = keywords.get(k);
                            Document doc = searcher.doc(topDocs.scoreDocs[finalI].doc);
                            SearchResult result = new SearchResult();
                            result.pageIndex = Integer.parseInt(doc.get("pageIndex"));
                            result.fontNumber = Integer.parseInt(doc.get("fontNumber"));
                            result.docIndex = Integer.parseInt(doc.get("docIndex"));
                            result.version = Integer.parseInt(doc.get("version"));
                            result.resultList = new ArrayList<>();
                            String boundaryListStr = doc.get("boundaryList");
                            String content = doc.get("content");
                            // The -1 limit keeps the trailing empty element: "a,b,c," splits into
                            // four items, and indices 0 to 2 hold the real boundaries.
                            String[] boundaries = boundaryListStr.split(",", -1);
                            // This is an exact, case-sensitive match on the stored text, unlike
                            // the analyzed query above.
                            int index = content.indexOf(keyword);
                            // Created lazily for the one hit of this keyword that crosses into
                            // borrowed text.
                            SearchResult nextPageResult = null;
                            KeywordInfo nextPageKeywordInfo = null;
                            // 完全落在借用的下一页文字中的命中由下一页自己的索引给出
                            while (index != -1 && index < result.fontNumber) {
                                // Example: fontNumber 10, content length 15, keyword length 3
                                // found at index 9. Character 9 goes to keywordInfo, characters 10
                                // and 11 go to nextPageKeywordInfo, and nextPageResult gets
                                // pageIndex + 1 and fontNumber 15 - 10 = 5.
                                KeywordInfo keywordInfo = new KeywordInfo();
                                keywordInfo.boundaryList = new ArrayList<>();
                                keywordInfo.keyword = "";
                                int executeCount = 0;
                                for (int j = 0; j < keyword.length(); j++) {
                                    // boundaries.length - 1 excludes the empty element after the
                                    // trailing comma; characters below fontNumber belong to this
                                    // page, the rest to the borrowed next-page text.
                                    if (index + j < boundaries.length - 1 && index + j < result.fontNumber) {
                                        keywordInfo.boundaryList.add(boundaries[index + j]);
                                        keywordInfo.keyword = keywordInfo.keyword + content.charAt(index + j);
                                        executeCount++;
                                    } else if (index + j < boundaries.length - 1 && index + j >= result.fontNumber) {
                                        if (null == nextPageResult) {
                                            nextPageResult = new SearchResult();
                                            nextPageResult.pageIndex = result.pageIndex + 1;
                                            nextPageResult.fontNumber = content.length() - result.fontNumber;
                                            nextPageResult.resultList = new ArrayList<>();
                                            nextPageKeywordInfo = new KeywordInfo();
                                            nextPageKeywordInfo.boundaryList = new ArrayList<>();
                                            nextPageKeywordInfo.keyword = "";
                                        }
                                        nextPageKeywordInfo.boundaryList.add(boundaries[index + j]);
                                        nextPageKeywordInfo.keyword = nextPageKeywordInfo.keyword + content.charAt(index + j);
                                        executeCount++;
                                    }
                                }

                                // A hit is kept only if every keyword character had a boundary; the
                                // part of a hit that runs onto the next page is kept in
                                // nextPageResult.
                                if (executeCount == keyword.length() && !keywordInfo.keyword.equals("")) {
                                    result.resultList.add(keywordInfo);
                                }

                                if (executeCount == keyword.length() && null != nextPageResult) {
                                    nextPageResult.resultList.add(nextPageKeywordInfo);
                                }
                                // The next search starts after the current hit, so hits never
                                // overlap. In "aaaa", "aa" is found at 0 and 2. After a crossing
                                // hit the start is past fontNumber, so at most one hit per keyword
                                // can cross.
                                index = content.indexOf(keyword, index + keyword.length());
                            }
                            // A page that matches several keywords therefore appears once per
                            // keyword.
                            if (null != result.resultList && result.resultList.size() > 0) {
                                searchResults.add(result);
                            }
                            if (null != nextPageResult && null != nextPageResult.resultList && nextPageResult.resultList.size() > 0) {
                                searchResults.add(nextPageResult);
                            }
                        }
                    } catch (Exception e) {
                        // An exception drops this page's results for the remaining keywords only;
                        // other tasks are unaffected.
                        logger.info("lucene工厂" + uuid.toString() + "查询，关键字为:" + keywords.toString() + " 状态：失败");
                        e.printStackTrace();
                    }
                });
            }
            fixedThreadPool.shutdown();
            // On timeout the exception goes to the outer catch, and the partly filled, unsorted
            // list is returned.
            if (!fixedThreadPool.awaitTermination(1, TimeUnit.HOURS)) {
                logger.info("lucene工厂" + uuid.toString() + "查询，关键字为:" + keywords.toString() + " 状态：超时");
                throw new Exception("查询关键字超时");
            }
            searchResults.removeIf(item -> item == null);
            // Collections.sort is stable, so entries with the same pageIndex keep their arrival
            // order, which depends on thread timing.
            Collections.sort(searchResults, new Comparator<SearchResult>() {
                @Override
                public int compare(SearchResult o1, SearchResult o2) {
                    if (o1 == null && o2 == null) {
                        return 0;
                    }
                    if (o1 == null) {
                        return -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }
                    return Integer.compare(o1.pageIndex, o2.pageIndex);
                }
            });
            long endTime = System.nanoTime();
            double elapsedTimeInSeconds = (endTime - startTime) / 1_000_000_000.0;
            DecimalFormat df = new DecimalFormat("#.####");
            String formattedElapsedTime = df.format(elapsedTimeInSeconds);
            System.out.println("查询关键字花费时间: " + formattedElapsedTime + " 秒");
            logger.info("lucene工厂" + uuid.toString() + "查询，关键字为:" + keywords.toString() + " 状态：成功");
        } catch (Exception exception) {
            logger.info("lucene工厂" + uuid.toString() + "查询，关键字为:" + keywords.toString() + " 状态：失败");
            exception.printStackTrace();
        }
        return searchResults;
    }

    /**
     * Logs the flag on each call before returning it.
     */
    public boolean getStatus() {
        logger.info("lucene工厂" + uuid.toString() + "创建索引的状态为:" + status);
        return status;
    }

    /**
     * Removes every document but keeps the directory open for reuse; status is not changed here.
     */
    public void destroyIndex() {
        if (null == directory) {
            logger.info("lucene工厂" + uuid.toString() + "删除索引异常");
            return;
        }
        try {
            // 创建一个 IndexWriterConfig 对象，并指定版本和分析器
            StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_43);
            IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_43, analyzer);

            // 创建一个 IndexWriter 对象
            IndexWriter writer = new IndexWriter(directory, config);

            // 删除所有文档
            writer.deleteAll();

            // 提交并关闭 IndexWriter 对象
            writer.commit();
            writer.close();
            logger.info("lucene工厂" + uuid.toString() + "删除索引成功");
        } catch (Exception e) {
            logger.info("lucene工厂" + uuid.toString() + "删除索引异常");
            e.printStackTrace();
        }
    }

    /**
     * Maps every char value (65536 slots) to its last position in pattern, or -1 if it is absent;
     * "abca" gives a=3, b=1, c=2.
     */
    private int[] buildBadCharacterTable(String pattern) {
        int[] badCharacterTable = new int[Character.MAX_VALUE + 1];
        Arrays.fill(badCharacterTable, -1);
        for (int i = 0; i < pattern.length(); i++) {
            badCharacterTable[pattern.charAt(i)] = i;
        }
        return badCharacterTable;
    }

    /**
     * Returns every start index of pattern in text, comparing each window right to left and
     * skipping ahead with the bad-character table. For text "abcabc" and pattern "abc" it returns
     * 0 and 3. An empty pattern reports every position from 0 to n.
     */
    public List<Integer> search(String text, String pattern) {
        List<Integer> indices = new ArrayList<>();
        int n = text.length();
        int m = pattern.length();
        int[] badCharacterTable = buildBadCharacterTable(pattern);
        int shift = 0;

        while (shift <= (n - m)) {
            int j = m - 1;
            while (j >= 0 && pattern.charAt(j) == text.charAt(shift + j)) {
                j--;
            }
            if (j < 0) {
                indices.add(shift);
                // After a match, the character just past the window decides the jump. In "abcabc"
                // that is 'a' at 3, so the shift is 3 - 0 = 3. At the end of the text the shift is
                // 1.
                shift += (shift + m < n) ? m - badCharacterTable[text.charAt(shift + m)] : 1;
            } else {
                int badCharacterIndex = text.charAt(shift + j);
                // Aligns the mismatched text character with its last occurrence in pattern. The
                // shift is at least 1, because that occurrence may lie right of j and would
                // otherwise give a negative shift.
                shift += Math.max(1, j - badCharacterTable[badCharacterIndex]);
            }
        }

        return indices;
    }
}
