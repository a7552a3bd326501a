/*
 * Opens a zip package, reads OFD.xml for each DocBody and its Versions, and resolves the DocRoot
 * XML for one chosen document version or for all of them. Every Page in a DocRoot is read on a
 * fixed thread pool: TextObjects from the page and its templates are gathered, sorted line-then-x,
 * and their TextCode text is joined while one boundary string is built per character.
 * getSearchResult returns one SearchResult per successfully read page, sorted by page index. The
 * zipFile field is opened at its start and closed in its finally block, and every entry read, pool
 * tasks included, goes through it.
 */
package com.zenrovo.ofdReadFactory;

import com.zenrovo.data.KeywordInfo;
import com.zenrovo.data.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Each getSearchResult call reopens the zip into the zipFile field and builds a new thread pool,
 * so calls on one instance must not overlap.
 */
public class OFDReadFactory {
    /**
     * Random per-instance id placed in every log message, so log lines from several factories can
     * be told apart.
     */
    private UUID uuid = UUID.randomUUID();
    private final static Logger logger = Logger.getLogger(OFDReadFactory.class.getName());
    /**
     * When docIndex and docVersion are both -1, as the File-only constructor sets them,
     * getSearchResult reads every document and version; any other pair is resolved alone by
     * getVersionDocRootPath.
     */
    private int docIndex;
    private int docVersion;
    /**
     * Opened and closed by getSearchResult; the private entry readers dereference it, so they may
     * only run while it is open.
     */
    ZipFile zipFile;
    File ofdFile;
    /**
     * Thread count for the pool built in each getSearchResult call; Executors.newFixedThreadPool
     * throws IllegalArgumentException for zero or less, which getSearchResult catches and logs
     * before returning an empty list.
     */
    int fixedThreadPoolNum;

    /**
     * @param docIndex 文档索引
     * @param docVersion 文档版本索引，第一个版本索引为0
     * @param ofdFilePath ofd文件路径
     * @param fixedThreadPoolNum 多线程运行线程数
     */
    public OFDReadFactory(int docIndex, int docVersion, String ofdFilePath,int fixedThreadPoolNum) {
        // The path is only wrapped in a File; nothing is opened or checked until getSearchResult.
        this.docIndex = docIndex;
        this.docVersion = docVersion;
        this.fixedThreadPoolNum = fixedThreadPoolNum;
        // ofd文件
        ofdFile = new File(ofdFilePath);
        logger.info("OFD阅读工厂"+uuid.toString()+"已创建");
    }
    /**
     * @param docIndex 文档索引
     * @param docVersion 文档版本索引，第一个版本索引为0
     * @param ofdFile ofd文件
     * @param fixedThreadPoolNum 多线程运行线程数
     */
    public OFDReadFactory(int docIndex, int docVersion, File ofdFile,int fixedThreadPoolNum) {
        this.docIndex = docIndex;
        this.docVersion = docVersion;
        this.ofdFile = ofdFile;
        this.fixedThreadPoolNum = fixedThreadPoolNum;
        logger.info("OFD阅读工厂"+uuid.toString()+"已创建");

    }

    /**
     * @param ofdFile ofd文件
     * @param fixedThreadPoolNum 多线程运行线程数
     */
    public OFDReadFactory(File ofdFile,int fixedThreadPoolNum) {
        // Both indexes at -1 select the read-all mode in getSearchResult.
        this.docIndex = -1;
        this.docVersion = -1;
        this.ofdFile = ofdFile;
        this.fixedThreadPoolNum = fixedThreadPoolNum;
        logger.info("OFD阅读工厂"+uuid.toString()+"已创建");

    }

    /**
     * 根据fileName获取文件字节数组
     *
     * @param fileName
     * @return
     */
    private byte[] getBytesByFileName(String fileName) throws Exception {
        // 字节数组流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 文件写入字节数组流
        writeFileToOutputStreamByFileName(fileName, baos);
        // 获取文件二进制数据
        byte[] res = baos.toByteArray();
        if (baos != null) {
            baos.close();
        }
        // A missing entry leaves the stream empty, so the result is then a zero-length array
        // rather than null.
        return res;
    }

    /**
     * 根据fileName将文件写入输出流
     *
     * @param fileName
     * @param outputStream
     */
    private void writeFileToOutputStreamByFileName(String fileName, OutputStream outputStream) throws Exception {
        // Looks the entry up by its exact name; a missing entry writes nothing and returns without
        // error.
        ZipEntry zipEntry = zipFile.getEntry(fileName);
        if (null == zipEntry) {
            return;
        }

        try (InputStream fileInputStream = zipFile.getInputStream(zipEntry)) {
            // Copies in 512 KiB chunks, flushing after each write; try-with-resources closes the
            // entry stream, while the output stream is left for the caller to close.
            byte[] buffer = new byte[512 * 1024];
            int n;
            while ((n = fileInputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
                outputStream.flush();
            }
        }
    }

    /**根据OFD.xml文件提取文档索引和版本索引
     * @return
     * @throws Exception
     */
    private Map<Integer, Integer> getDocNumAndVersionNum() throws Exception {
        // Maps each DocBody position (0-based, in document order) to its number of Version
        // children, or 0 without a Versions element; e.g. two DocBody elements, the second with
        // three versions, give {0=0, 1=3}.
        Map<Integer, Integer> res = new HashMap<>();
        byte[] ofdXmlBytes = getBytesByFileName("OFD.xml");
        if (null != ofdXmlBytes) {
            Document ofdDocument = DomUtil.parseText(new String(ofdXmlBytes, StandardCharsets.UTF_8));
            List<Element> docBodyEleList = ofdDocument.getRootElement().elements("DocBody");
            for (int i = 0; i < docBodyEleList.size(); i++) {
                Element docBodyEle = docBodyEleList.get(i);
                Element docVersion = docBodyEle.element("Versions");
                List<Element> docVersions = new ArrayList<>();
                if (null != docVersion) {
                    docVersions = docVersion.elements("Version");
                }
                res.put(i, docVersions.size());
            }
        }
        return res;
    }

    /** 根据文档索引和版本索引获取文档xml路径字符串
     * @param docIndex
     * @param docVersion
     * @return String
     * @throws Exception
     */
    private String getVersionDocRootPath(int docIndex, int docVersion) throws Exception {
        logger.info("OFD阅读工厂"+uuid.toString()+"正在获取 文件路径:" + ofdFile.getPath() + " 文档索引:" + docIndex + " 文档版本索引:" + docVersion + " 的docRoot路径");
        String docRootXmlPath = null;
        // OFD.xml is re-read and re-parsed on every call, so read-all mode parses it once per
        // listed version plus once for the counts.
        byte[] ofdXmlBytes = getBytesByFileName("OFD.xml");
        if (null != ofdXmlBytes) {
            Document ofdDocument = DomUtil.parseText(new String(ofdXmlBytes, StandardCharsets.UTF_8));
            List<Element> docBodyEleList = ofdDocument.getRootElement().elements("DocBody");
            // A docIndex outside the DocBody list, negative included, ends in a RuntimeException
            // instead of a null path.
            if (docIndex < docBodyEleList.size() && docIndex >= 0) {
                Element docBodyEle = docBodyEleList.get(docIndex);
                Element docVersions = docBodyEle.element("Versions");
                // The DocBody's own DocRoot is the result whenever no version lookup below
                // replaces it.
                docRootXmlPath = YHHelp.replacePathSlash(docBodyEle.elementText("DocRoot"));
                // A negative docVersion or a DocBody without a Versions element keeps the base
                // DocRoot; otherwise the version's own description file supplies the path.
                if (null != docVersions && docVersion >= 0) {
                    // The version is chosen by position among Version elements, 0 being the first;
                    // a position past the end makes get throw IndexOutOfBoundsException.
                    Element defaultVersionEle = docVersions.elements("Version").get(docVersion);
                    if (null != defaultVersionEle) {
                        // BaseLoc names the version description XML; the DocRoot text read from it
                        // is combined with that file's path by YHHelp.getZipFilePath.
                        String versionDocRootXmlPath = YHHelp.replacePathSlash(defaultVersionEle.attributeValue("BaseLoc"));
                        byte[] versionXmlBytes = getBytesByFileName(versionDocRootXmlPath);
                        if (null == versionXmlBytes) {
                            throw new RuntimeException("doc version " + docVersion + " description file is not exists");
                        }
                        Document versionDocument = DomUtil.parseText(new String(versionXmlBytes, StandardCharsets.UTF_8));
                        // 版本的docRoot路径
                        docRootXmlPath = YHHelp.getZipFilePath(versionDocument.getRootElement().element("DocRoot").getTextTrim(), versionDocRootXmlPath);
                    } else {
                        throw new RuntimeException("doc version " + docVersion + " is not exists");
                    }
                }
                logger.info("OFD阅读工厂"+uuid.toString()+"获取 文件路径:" + ofdFile.getPath() + " 文档索引:" + docIndex + " 文档版本索引:" + docVersion + " 的docRoot路径成功");
                return docRootXmlPath;
            } else {
                throw new RuntimeException("ofd doc index out of bounds: index: " + docIndex + ", size: " + docBodyEleList.size());
            }
        }
        logger.info("OFD阅读工厂"+uuid.toString()+"找不到 文件路径:" + ofdFile.getPath() + " 文档索引:" + docIndex + " 文档版本索引:" + docVersion + " 的docRoot路径");
        return docRootXmlPath;

    }

    /**提取文档文字，构建出searchResult类型
     * @return
     */
    public List<SearchResult>  getSearchResult(){
        long startTime = System.nanoTime();
        // 多个线程同时写入结果
        List<SearchResult> searchResults = Collections.synchronizedList(new ArrayList<>());
        try {
            // Assigned to the field rather than a local because getBytesByFileName and the pool
            // tasks read through it; the finally block closes it.
            zipFile = new ZipFile(ofdFile);
            List<String> docRootXmlPathInfoList = new ArrayList<>();

            // 为-1时，表示获取所有文档和所有版本
            if (docIndex==-1&&docVersion==-1){
                Map<Integer, Integer> docNumAndVersionNum = getDocNumAndVersionNum();
                for (
                        Integer key : docNumAndVersionNum.keySet()) {
                    Integer value = docNumAndVersionNum.get(key);
                    // 如果获取不到版本数，就默认为1
                    if (value==0){
                        value=1;
                    }
                    // When versions exist, i runs from 0 to count-1 and each pass resolves that
                    // version's DocRoot, so the DocBody's base DocRoot is not listed separately;
                    // without a Versions element the single pass returns the base DocRoot.
                    for (int i = 0; i < value; i++) {
                        String docRootXmlPath  = getVersionDocRootPath(key,i);
                        // Each work item is packed as path,docIndex,version and split on commas in
                        // the page loop; e.g. Doc_0/Document.xml,0,1 gives that path, document 0,
                        // version 1.
                        docRootXmlPathInfoList.add(docRootXmlPath+","+key+","+i);
                    }
                }
            }else {
                String docRootXmlPath  = getVersionDocRootPath(docIndex,docVersion);
                docRootXmlPathInfoList.add(docRootXmlPath+","+docIndex+","+docVersion);

            }

            //遍历OFD包中所有的文档版本索引

            ExecutorService fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNum);
            // Pages of all selected document versions go into the same pool, so tasks from several
            // DocRoots run interleaved.
            for (int k = 0; k <docRootXmlPathInfoList.size() ; k++) {
                String docRootXmlPathInfo = docRootXmlPathInfoList.get(k);
                String[] docRootXmlPathInfos = docRootXmlPathInfo.split(",");
                String docRootXmlPath = docRootXmlPathInfos[0];
                // Shadows the docIndex field; the lambdas capture this local, while the outer
                // catch logs the field through this.docIndex.
                int docIndex = Integer.valueOf(docRootXmlPathInfos[1]);
                int version = Integer.valueOf(docRootXmlPathInfos[2]);

                // The DocRoot is read and parsed on the calling thread, so a failure here ends the
                // whole call in the outer catch, unlike per-page failures.
                byte[] docRootXmlBytes = getBytesByFileName(docRootXmlPath);
                if (null == docRootXmlBytes) {
                    throw new RuntimeException("doc version file [" + docRootXmlPath + "] is not exists");
                }
                Document document = DomUtil.parseText(new String(docRootXmlBytes, StandardCharsets.UTF_8));
                // A DocRoot with no Pages element makes this throw NullPointerException, which
                // also ends the whole call.
                List<Element> pageEleList = document.getRootElement().element("Pages").elements("Page");
                for (int i = 0; i < pageEleList.size(); i++) {
                    // Effectively final copy of the loop index for the lambda; it becomes the
                    // page's 0-based index within its document.
                    int finalI = i;
                    // One task per page; pageEleList and document are shared by the tasks but only
                    // read, and each task adds its result to the synchronized searchResults list.
                    fixedThreadPool.execute(() -> {

                        try {
                            String pageBaseLoc = pageEleList.get(finalI).attributeValue("BaseLoc");
                            // The page's BaseLoc is combined with the DocRoot path by
                            // YHHelp.getZipFilePath to form the zip entry name.
                            String pageXmlPath = YHHelp.getZipFilePath(pageBaseLoc, docRootXmlPath);
                            // A missing page entry yields empty bytes and then a parse failure
                            // caught below.
                            byte[] pageXmlBytes = getBytesByFileName(pageXmlPath);
                            if (null == pageXmlBytes) {
                                throw new RuntimeException("page not exists, page path: " + pageXmlPath);
                            }
                            Document pageDocument = DomUtil.parseText(new String(pageXmlBytes, StandardCharsets.UTF_8));

                            // 页面显示的Template+Content文字内容信息
                            List<Element> elementList = getTemplateRootElementListByPageEle(docRootXmlPath,document, pageDocument.getRootElement());
                            // Must run before splitTextObjectElement, because the text and the
                            // boundary list are built in list order.
                            sortElement(elementList);
                            List<String> wordBoundaryList = new ArrayList<>();
                            String content = null;
                            try{
                                // A failure while splitting leaves content null, yet the page is
                                // still recorded with whatever boundaries were added before the
                                // failure.
                                content = splitTextObjectElement(wordBoundaryList,elementList);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            SearchResult searchResult = new SearchResult();
                            searchResult.pageIndex = finalI;
                            searchResult.docIndex = docIndex;
                            searchResult.version = version;
                            KeywordInfo keywordInfo = new KeywordInfo();
                            keywordInfo.keyword = content;
                            keywordInfo.boundaryList = wordBoundaryList;
                            searchResult.resultList = new ArrayList<>();
                            searchResult.resultList.add(keywordInfo);
                            searchResults.add(searchResult);
                            logger.info("OFD阅读工厂"+uuid.toString()+"获取 文件路径:" + ofdFile.getPath() + " 文档索引:" + docIndex + " 文档版本索引:" + version + " 页面索引:" +finalI  +" 的页面文字数据");
                        } catch (Exception e) {
                            // Any other failure is logged and the page is skipped, so the result
                            // can hold fewer entries than there are pages.
                            logger.info("OFD阅读工厂"+uuid.toString()+"获取 文件路径:" + ofdFile.getPath() + " 文档索引:" + docIndex + " 文档版本索引:" + version + " 的页面文字数据异常");

                            e.printStackTrace();
                        }
                    });
                }
            }

// 关闭线程池
            fixedThreadPool.shutdown();
// 等待所有线程完成任务
            boolean result = fixedThreadPool.awaitTermination(1, TimeUnit.HOURS);
// 检查任务是否在1小时内完成
            if (!result) {
                // Tasks still running after the hour are not cancelled; the thrown Exception lands
                // in the outer catch and the list gathered so far is still returned.
                logger.info("OFD阅读工厂"+uuid.toString()+"查询ofd页面文字和文字位置超时");

                throw new Exception("查询ofd页面文字和文字位置超时");
            }


            // 将null值的元素删除
            searchResults.removeIf(item -> item == null);
            // Orders by pageIndex alone; Collections.sort is stable, so equal page indexes from
            // different documents or versions keep their completion order, which depends on thread
            // timing.
            Collections.sort(searchResults,new Comparator<SearchResult>() {
                @Override
                public int compare(SearchResult o1, SearchResult o2) {
                    // 处理对象为空的情况
                    if (o1 == null && o2 == null) {
                        return 0;
                    } else if (o1 == null) {
                        return -1;
                    } else if (o2 == null) {
                        return 1;
                    } else {
                        return Integer.compare(o1.pageIndex, o2.pageIndex);
                    }
                }
            });
            long endTime = System.nanoTime();
            // Nanoseconds to seconds, e.g. 1,234,567,890 ns gives 1.23456789 s, shown as 1.2346 by
            // the #.#### pattern.
            double elapsedTimeInSeconds = (endTime - startTime) / 1_000_000_000.0;
            DecimalFormat df = new DecimalFormat("#.####");
            String formattedElapsedTime = df.format(elapsedTimeInSeconds);
            System.out.println("查询ofd页面文字和文字位置信息花费时间: " + formattedElapsedTime + " 秒");
            logger.info("OFD阅读工厂"+uuid.toString()+"获取 文件路径:" + ofdFile.getPath() + "的页面文字数据完成");

        } catch (Exception e) {
            // Any exception from setup, DocRoot loading, pool creation or the timeout ends here,
            // and the partially filled list is still returned.
            logger.info("OFD阅读工厂"+uuid.toString()+"获取 文件路径:" + ofdFile.getPath() + " 文档索引:" + this.docIndex + " 文档版本索引:" + docVersion + " 的页面文字数据异常");
            e.printStackTrace();
        }finally {
            // Runs on every path, so the zip opened at the start of the call is closed even after
            // a failure.
            if (null!=zipFile){
                try {
                    zipFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return searchResults;
    }

    /** 以此获取Page的TemplateID，如果页面中没有TemplateID，那么就直接获取 Content. 对应元素， 如果有 Template 元素， 则根据TemplateID获取正确的模板内容， 解析出 Content. 对应元素， 生成 Element 类型列表
     *
     * @param docRootXmlPath docRoot的路径
     * @param document DocRoot的document
     * @param contentRootElement pageEle
     * @return 生成 Element 类型列表
     * @throws Exception
     */
    private List<Element> getTemplateRootElementListByPageEle(String docRootXmlPath, Document document, Element contentRootElement) throws Exception {
        List<Element> templateEleList = contentRootElement.elements("Template");
        List<Element> templateRootEleList = new ArrayList<>();
        // The page's own root comes first, so its TextObjects precede template ones until sorting.
        templateRootEleList.add(contentRootElement);

        if (null != templateEleList && templateEleList.size() > 0) {
            for (Element templateEle : templateEleList) {
                // elementByID searches the DocRoot tree for the element carrying this TemplateID;
                // a template that is not found or has no readable bytes is skipped.
                String templateID = templateEle.attributeValue("TemplateID");
                // DocRoot文档的根节点下寻找模板所在的page元素
                Element templatePageEle = document.getRootElement().elementByID(templateID);
                if (null != templatePageEle) {
                    String templatePageBaseLoc = templatePageEle.attributeValue("BaseLoc");
                    String templatePageXmlPath = YHHelp.getZipFilePath(templatePageBaseLoc, docRootXmlPath);
                    byte[] templateContentBytes = getBytesByFileName(templatePageXmlPath);
                    if (null != templateContentBytes) {
                        templateRootEleList.add(DomUtil.parseText(new String(templateContentBytes, StandardCharsets.UTF_8)).getRootElement());
                    }
                }
            }
        }
        // Flattens TextObjects from the page and every found template into one list, page first,
        // then templates in declaration order.
        List<Element> resultEleList = new ArrayList<>();
        for (Element ele : templateRootEleList) {
            getTextObjectListByContent(resultEleList, ele);
        }
        return resultEleList;
    }

    /** 遍历Page或Template元素，生成 TextObject 类型列表
     * @param textObjectList 生成 TextObject 类型列表
     * @param element page或Template
     */
    private void getTextObjectListByContent(List<Element> textObjectList, Element element) {
        List<Element> elements = element.elements();
        for (Element ele : elements) {
            // Matching uses contains on the element name; a match is taken whole and not searched
            // further, while other elements are searched depth-first, e.g. TextObjects nested
            // under a Layer inside Content are found.
            if (ele.getName().contains("TextObject")) {
                textObjectList.add(ele);
            } else {
                List<Element> childEleList = ele.elements();
                // 递归调用
                if (null != childEleList && childEleList.size() > 0) {
                    getTextObjectListByContent(textObjectList, ele);
                }
            }
        }
    }

    /**重新排序页面元素集合
     * @param elementList 页面元素集合
     */
    public void sortElement(List<Element> elementList) {

        // 定义一个参数 scale 用作缩放比例
        double scale = 0.8;

        // 使用 List.sort() 方法进行排序

        // 先从 Size 属性获取 height1 和 height2，有 CTM 属性时按 CTM 进行缩放。

        // 获取 Boundary 属性的值，并使用 split() 方法将其拆分成数组。然后，我们将数组的第二个元素（即纵坐标）转换为双精度浮点数类型，并将其存储在 top1 和 top2 变量中。然后，我们使用 compareTo() 方法比较 top1 和 top2 的值，并将它们的比较结果存储在 result 变量中。

        // 如果两个元素在纵向上有交叉（按 scale 缩放后判断），则视为同一行，将 result 设置为 0。

        // 如果纵坐标相同，我们接下来比较横坐标。我们将 Boundary 的第一个数字（即横坐标）转换为双精度浮点数类型，并将其存储在 left1 和 left2 变量中。然后，我们使用 compareTo() 方法比较它们的值，并将结果存储在 result 变量中。

        // 最后，我们返回 result 变量，表示排序结果。sort 的参数是一个比较器函数，它的返回值表示e1和e2的相对顺序，如果返回值为负数，则e1在前，为正数，则e2在前，为0则e1和e2相等。
        Comparator<Element> lineOrder = (e1, e2) -> {
            // A missing Size counts as height 0, so such an element is grouped with another only
            // when its top lies inside that element's scaled height range.
            Double height1 =  Double.valueOf((null==e1.attributeValue("Size"))?"0":e1.attributeValue("Size"));
            double height2 =  Double.parseDouble((null==e2.attributeValue("Size"))?"0":e2.attributeValue("Size"));
            if (null!=e1.attributeValue("CTM")){
                double[] ctm = convertPosArray(e1.attributeValue("CTM"));
                // Height is scaled by the CTM's fourth number, the vertical scale of the affine
                // matrix; a CTM with fewer than four numbers throws here.
                height1 = height1*ctm[3];

            }
            if (null!=e2.attributeValue("CTM")){
                double[] ctm = convertPosArray(e2.attributeValue("CTM"));
                height2 = height2*ctm[3];

            }
            // Boundary must hold at least two space-separated numbers; a missing Boundary makes
            // the comparator throw NullPointerException, which is not caught below and reaches the
            // caller.
            Double top1 = Double.valueOf(e1.attributeValue("Boundary").split(" ")[1]);
            double top2 = Double.parseDouble(e2.attributeValue("Boundary").split(" ")[1]);
            int result = top1.compareTo(top2);


            // 判断纵向有交叉，同一行
            if ((top1 < top2+height2*scale && (top1+height1)>=top2) || (top2 < top1+height1*scale && (top2+height2)>=top1)) {
                // e.g. top1 = 10, height1 = 5, top2 = 13, height2 = 5: 10 < 13 + 5 × 0.8 = 17 and
                // 10 + 5 = 15 >= 13, so both are on one line and ordered by left x.
                result = 0;
            }
            if (result == 0) {
                Double left1 = Double.valueOf(e1.attributeValue("Boundary").split(" ")[0]);
                Double left2 = Double.valueOf(e2.attributeValue("Boundary").split(" ")[0]);
                result = left1.compareTo(left2);
            }
            return result;
        };
        try {
            // Only IllegalArgumentException switches to the plain top-then-left fallback;
            // NumberFormatException or NullPointerException from bad attributes propagate to the
            // caller.
            elementList.sort(lineOrder);
        } catch (IllegalArgumentException e) {
            // 同一行的交叉判断不满足传递性时排序可能失败，此时改为按纵坐标、横坐标排序
            elementList.sort(Comparator.comparingDouble((Element e1) -> Double.parseDouble(e1.attributeValue("Boundary").split(" ")[1]))
                    .thenComparingDouble(e1 -> Double.parseDouble(e1.attributeValue("Boundary").split(" ")[0])));
        }

    }

    /** 将空格分隔的数值字符串转为double数组
     * @param value 数值字符串
     * @return double数组，空白时返回null
     */
    public double[] convertPosArray(String value) {
        // Returns null when YHHelp.isNotBlank is false; otherwise splits on single spaces, so
        // doubled spaces give an empty token and parseDouble throws, e.g. "1 0 0 1 5 6" gives {1,
        // 0, 0, 1, 5, 6}.
        if (YHHelp.isNotBlank(value)) {
            String[] array = value.split(" ");
            return Arrays.stream(array).mapToDouble(Double::parseDouble).toArray();
        }
        return null;
    }


    /**页面元素集合转为字符串
     * @param wordBoundaryList 字坐标集合
     * @param elementList 页面元素集合
     * @return 页面元素展示的内容字符串
     * @throws Exception
     */
    public String splitTextObjectElement(List<String> wordBoundaryList, List<Element> elementList) throws Exception {
        // 遍历TextCode元素
        StringBuilder sb = new StringBuilder();
        // Boundary must be present whenever a TextObject has TextCode children, because its first
        // two numbers anchor every character; without a CTM, ctm stays null and transform passes
        // vectors through unchanged.
        for (Element ele : elementList) {

            // 文本对象的外接矩形
            double[] boundary = convertPosArray(ele.attributeValue("Boundary"));

            // 字坐标生成辅助CTM属性
            double[] ctm = convertPosArray(ele.attributeValue("CTM"));

            // 文字块显示字体高度
            double fontSize = Double.parseDouble(ele.attributeValue("Size", "0"));

            List<Element> textCodeList = ele.elements("TextCode");
            if (textCodeList != null && !textCodeList.isEmpty()) {
                // startPos goes through the full CTM, translation included, since it is a point;
                // both delta lists hold at least word.length() entries, so the get(i) calls below
                // stay in range.
                for (Element textCodeEle : textCodeList) {
                    // TextCode文本内容
                    String word = textCodeEle.getTextTrim();

                    // TextCode起始绘制点横坐标, 左下角
                    double textCodeX = Double.parseDouble(textCodeEle.attributeValue("X", "0"));

                    // TextCode起始绘制点纵坐标，左下角
                    double textCodeY = Double.parseDouble(textCodeEle.attributeValue("Y", "0"));

                    // 基线偏移量
                    double baselineOffset = calculateBaselineOffset(fontSize);
                    // TextCode起始点（基线下移偏移量），按CTM转换
                    double[] startPos = transform(ctm, textCodeX, textCodeY + baselineOffset);

                    // 生成字坐标属性的辅助DeltaX列表
                    List<Double> deltaX = buildDeltaList(textCodeEle.attributeValue("DeltaX"), word.length(), fontSize);

                    // 生成字坐标属性的辅助DeltaY列表
                    List<Double> deltaY = buildDeltaList(textCodeEle.attributeValue("DeltaY"), word.length(), fontSize);

                    // Text is appended once per TextCode with no separator, so words from adjacent
                    // TextCodes and TextObjects run together.
                    sb.append(word);
                    // 字坐标从TextObject的Boundary起始点加TextCode起始点开始计算，字框顶部在起始点上方一个字号
                    double offsetX = boundary[0] + startPos[0];
                    // e.g. Boundary starting 10 20, startPos (2, 8) and fontSize 4 put the first
                    // character box at x 12, y 24.
                    double offsetY = boundary[1] + startPos[1] - fontSize;

                    // word.length() counts UTF-16 units, so a surrogate pair receives two
                    // boundaries; each transformed x delta is both this character's width and the
                    // step to the next one.
                    for (int i = 0; i < word.length(); i++) {
                        // 坐标转换，获得原页面字的绘制坐标
                        double[] finalOffsetPos = transform(ctm, deltaX.get(i), deltaY.get(i));
                        if (null != ctm) {
                            // 字间距是位移量，不加CTM的平移
                            finalOffsetPos[0] -= ctm[4];
                            finalOffsetPos[1] -= ctm[5];
                        }

                        // 元素位置数据， 横坐标，纵坐标， 字框大小，文字高度
                        String wordBoundary = YHHelp.getDecimal(offsetX,4) + " " + YHHelp.getDecimal(offsetY,4) + " " + YHHelp.getDecimal(finalOffsetPos[0],4) + " " + YHHelp.getDecimal(fontSize,4);
                        // Four space-separated numbers, each passed through YHHelp.getDecimal with
                        // 4: x, y, width (the transformed x delta) and height (the font size).
                        wordBoundaryList.add(wordBoundary);

                        // 下一个字的绘制位置
                        offsetX += finalOffsetPos[0];

                        // Y每次偏移的计算公式同理
                        offsetY += finalOffsetPos[1];
                    }
                }
            }
        }
        return sb.toString();
    }

    /**根据字号计算基线偏移量
     * @param fontSize
     * @return
     */
    public double calculateBaselineOffset( double fontSize) {
        double defaultXHeight=0.4;
        // A fixed 0.4 × 0.3 = 0.12 of the font size, e.g. size 10 gives 1.2, added to the TextCode
        // Y before the CTM is applied.
        return fontSize * defaultXHeight*0.3;
    }


    /** 坐标转换
     * @param matrix 根据ctm和向量来进行变换计算
     * @param sx 偏移量x值
     * @param sy 偏移量y值
     * @return
     */
    private double[] transform(double[] matrix, double sx, double sy) {
        // Without a matrix the vector comes back unchanged in a new array, so callers may modify
        // the result.
        if (null==matrix){
            return new double[]{sx,sy};
        }
        // 使用当前变换矩阵将向量 (x, y) 进行变换
        double x = matrix[0] * sx + matrix[2] * sy + matrix[4];
        // Affine map with matrix [a b c d e f]: x' = a·x + c·y + e, y' = b·x + d·y + f; e.g. CTM 2
        // 0 0 2 5 5 maps (1, 1) to (7, 7).
        double y = matrix[1] * sx + matrix[3] * sy + matrix[5];
        return new double[]{x, y};
    }

    /** 根据Delta属性文本参数，构建Delta的double列表
     * @param delta 文本参数
     * @param length 文本的一共字符数
     * @return
     */
    private List<Double> buildDeltaList(String delta, int length, double fontSize) {
        List<Double> resultList = new ArrayList<>();
        // No attribute means a 0 offset for every character.
        if (!YHHelp.isNotBlank(delta)) {
            // 默认值
            for (int i = 0; i < length; i++) {
                resultList.add(0D);
            }
            return resultList;
        } else {
            // 获取Delta属性的参数列表
            String[] deltaStrArray = YHHelp.getDeltaList(delta);
            // Each value token from YHHelp.getDeltaList must parse as a double; extra values
            // beyond the text length are kept.
            for (String deltaValue : deltaStrArray) {
                resultList.add(Double.parseDouble(deltaValue));
            }
            // e.g. values [1, 2] for a 5-character word are padded to [1, 2, 2, 2, fontSize], the
            // last slot taking the font size.
            if (deltaStrArray.length < length) {
                // 用最后一个值补齐到字符串长度，最后一位补字号
                Double lastDeltaValue = Double.parseDouble(deltaStrArray[deltaStrArray.length - 1]);
                for (int i = 0; i < length - deltaStrArray.length; i++) {
                    if (i == length - deltaStrArray.length - 1) {
                        resultList.add(fontSize);
                    } else {
                        resultList.add(lastDeltaValue);
                    }
                }
            }
            return resultList;
        }
    }
}
