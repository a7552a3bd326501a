/*
 * Loads a PDF from a path, File, byte array or stream and returns the plain text of chosen pages,
 * keyed by one-based page number. Each selected page is extracted separately with PDFBox's text
 * stripper. extractText closes the document when it ends, so one extractor serves a single
 * extraction.
 */
package com.yh.zenrovo.process.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.yh.zenrovo.common.license.LicensedProcess;
import com.yh.zenrovo.common.util.DocumentUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * pdf文本提取器
 */
public class PdfTextExtractor extends LicensedProcess {
    /**
     * Pdf文档
     */
    private PDDocument document;

    public PdfTextExtractor(String processName, Object newPdf) throws IOException {
        super(processName);

        if (newPdf instanceof String) {
            document = PDDocument.load(new File((String) newPdf));
        } else if (newPdf instanceof File) {
            document = PDDocument.load((File) newPdf);
        } else if (newPdf instanceof byte[]) {
            document = PDDocument.load((byte[]) newPdf);
        } else if (newPdf instanceof InputStream) {
            document = PDDocument.load((InputStream) newPdf);
        } else {
            // Any other source type, a Path included, throws here.
            throw new RuntimeException("\u53c2\u6570\u4f20\u9012\u6709\u8bef\uff0c\u6e90\u6587\u4ef6\u4ec5\u652f\u6301\u6587\u4ef6\u5bf9\u8c61\u3001\u5b57\u8282\u6570\u7ec4\u4ee5\u53ca\u8f93\u5165\u6d41\uff01");
        }
    }

    /**
     * 根据页码提取pdf文档文本
     */
    public Map<Integer, String> extractText(String[] ranges) throws IOException {
        if (document != null) {
            // The document is closed in finally, whether extraction returns or throws.
            try {
                Map<Integer, String> results = new HashMap<>(16);
                PDFTextStripper pdf = new PDFTextStripper();
                // A null range array selects every page. Otherwise the ranges become a page-number
                // list, and numbers outside the document simply never match below.
                List<Integer> pages = null == ranges ? null : DocumentUtils.parsePageNumbers(ranges);
                //精确定位起始页码
                for (int n = 0; n < document.getNumberOfPages(); n++) {
                    // The stripper counts pages from one, so loop index 0 is page 1. Setting start
                    // and end to the same page limits each text to that page, giving one map entry
                    // per selected page.
                    int page = n + 1;
                    if (null == pages) {
                        pdf.setStartPage(page);
                        pdf.setEndPage(page);
                        String text = pdf.getText(document);
                        results.put(page, text);
                    } else if (pages.contains(page)) {
                        pdf.setStartPage(page);
                        pdf.setEndPage(page);
                        String text = pdf.getText(document);
                        results.put(page, text);
                    }
                }
                return results;
            } finally {
                //关闭文档
                document.close();
            }
        } else {
            throw new RuntimeException("\u521b\u5efapdf\u6587\u6863\u5bf9\u8c61\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u6587\u4ef6\u662f\u5426\u6b63\u5e38\uff01");
        }

    }

}
