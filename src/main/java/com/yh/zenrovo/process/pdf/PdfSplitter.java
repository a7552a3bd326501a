/*
 * Loads one PDF and cuts it into smaller PDFs, one per page set, which are finally packed as a zip
 * into the output stream. The constructor loads the source and runs split at once. savePages
 * stores each extracted set in memory under a name built from the set. finish must be called
 * afterwards to write the zip and close the source.
 */
package com.yh.zenrovo.process.pdf;

import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.license.ProductFeature;
import com.yh.zenrovo.common.model.param.SplitParam;
import com.yh.zenrovo.common.util.FileCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Apache PdfBox Pdf分割处理器
 */
public class PdfSplitter extends LicensedProcess {
    /**
     * 加载的PDF文档
     */
    private final PDDocument document;

    /**
     * 分割后文档映射表
     */
    private final Map<String, byte[]> pageFiles;

    /**
     * 输出流
     */
    private final OutputStream destination;

    public PdfSplitter(String processName, Object src, OutputStream destination, SplitParam param) throws Exception {
        super(processName);
        //设置文档存储对象
        this.destination = destination;
        // Files are keyed by page set plus .pdf, so a repeated set replaces the earlier entry, and
        // a HashMap keeps no order.
        pageFiles = new HashMap<>(16);

        //获取相关pdf文档输入对象
        if (src instanceof File || src instanceof String) {
            File f = src instanceof File ? (File) src : new File((String) src);
            document = PDDocument.load(f);
        } else if (src instanceof Path) {
            document = PDDocument.load(((Path) src).toFile());
        } else if (src instanceof InputStream) {
            document = PDDocument.load((InputStream) src);
        } else if (src instanceof byte[]) {
            InputStream inputs = new ByteArrayInputStream((byte[]) src);
            document = PDDocument.load(inputs);
        } else {
            throw new RuntimeException("\u53c2\u6570\u4f20\u9012\u6709\u8bef\uff0c\u6e90\u6587\u4ef6\u4ec5\u652f\u6301\u6587\u4ef6\u5bf9\u8c61\u3001\u5b57\u8282\u6570\u7ec4\u4ee5\u53ca\u8f93\u5165\u6d41\uff01");
        }

        //执行分割动作
        split(param);
    }

    public void split(SplitParam splitParam) throws Exception {
        if (splitParam == null) {
            // A null parameter leaves the map empty and skips the license check.
            return;
        }

        String[] pages = splitParam.getPages();

        //校验授权
        LicenseVerifier.checkLicense(getName(), ProductFeature.PDF_PROCESS);

        for (String pageSet : pages) {
            List<Integer> pagesToExtract = new ArrayList<>();
            // A set takes one of three forms. A single number gives one page, as 5 gives [5]; a
            // hyphen range expands inclusively, as 2-4 gives [2, 3, 4]; a comma list keeps its
            // order, as 1,3 gives [1, 3]. Any other text yields an empty list, which is still
            // passed to savePages.
            if (pageSet.matches("\\d+")) {
                pagesToExtract.add(Integer.valueOf(pageSet));
            } else {
                if (pageSet.contains("-")) {
                    String[] individual = pageSet.split("-");
                    int start = Integer.parseInt(individual[0]);
                    int end = Integer.parseInt(individual[1]);
                    for (int i = start; i <= end; i++) {
                        pagesToExtract.add(i);
                    }
                } else if (pageSet.contains(",")) {
                    String[] between = pageSet.split(",");
                    for (String str : between) {
                        Integer i = Integer.valueOf(str);
                        pagesToExtract.add(i);
                    }
                }
            }
            //调用页面保存逻辑
            savePages(pagesToExtract, pageSet);
        }
    }

    /**
     * 提取指定页面并保存为单独的pdf文档
     */
    public void savePages(List<Integer> pagesToExtract, String fileName) throws IOException {
        PdfPageExtractor extractor = new PdfPageExtractor();
        extractor.setPageNumbers(pagesToExtract);
        PDDocument extractedDocument = extractor.split(document);
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        extractedDocument.save(outStream);

        // The extracted document is saved to bytes before it is closed, so the map holds complete
        // PDF files.
        pageFiles.put(fileName+".pdf", outStream.toByteArray());
        extractedDocument.close();
    }

    public void finish() {
        // The zip is written before the source is closed, and the closed check keeps a second
        // finish call from closing it again.
        FileCopier.writeZipMap(pageFiles, destination);
        //关闭文档
        if (document != null && !document.getDocument().isClosed() ) {
            try {
                document.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
