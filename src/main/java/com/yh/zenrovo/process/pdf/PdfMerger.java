/*
 * Concatenates several PDF sources into one document using PDFBox's merge utility, writing the
 * result to the stream given at construction. The constructor fixes the destination once. merge
 * then registers each source in list order and runs the merge entirely in main memory.
 */
package com.yh.zenrovo.process.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.yh.zenrovo.common.license.LicensedProcess;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

/**
 * 基于Apache PdfBox的pdf文件合并类
 */
public class PdfMerger extends LicensedProcess {
    //PDF Box pdf文件合并对象
    private PDFMergerUtility merger;

    /**
     * The destination is bound here only, so every merge call on this object writes to the same
     * stream.
     */
    public PdfMerger(String processName, OutputStream outputStream) {
        super(processName);
        merger = new PDFMergerUtility();
        merger.setDestinationStream(outputStream);
    }

    /**
     * 合并多个pdf文档成为一个pdf文档
     *
     * @param sourceFileList 源pdf文件列表，
     *                       支持的类型有：File、String(文档绝对路径)、Path、InputStream、byte[]
     */
    public void merge(List<Object> sourceFileList, Map<String, String> bookmarks, String resultFilePath) throws IOException {

        /*-----------------------合并文件-----------------------*/
        for (Object sourceFile : sourceFileList) {
            //数据源兼容
            if (sourceFile instanceof File || sourceFile instanceof String) {
                // A String is taken as a file path, so both kinds end up as the same File source.
                File f = sourceFile instanceof File ? (File) sourceFile : new File((String) sourceFile);
                merger.addSource(f);
            } else if (sourceFile instanceof Path) {
                merger.addSource(((Path) sourceFile).toFile());
            } else if (sourceFile instanceof InputStream) {
                InputStream inputs = (InputStream) sourceFile;
                merger.addSource(inputs);
            } else if (sourceFile instanceof byte[]) {
                InputStream inputs = new ByteArrayInputStream((byte[]) sourceFile);
                merger.addSource(inputs);
            } else {
                // An unsupported element stops the method before merging, but sources added
                // earlier in the loop stay registered on the merger.
                throw new RuntimeException("\u53c2\u6570\u4f20\u9012\u6709\u8bef\uff0c\u6e90\u6587\u4ef6\u4ec5\u652f\u6301\u6587\u4ef6\u5bf9\u8c61\u3001\u5b57\u8282\u6570\u7ec4\u4ee5\u53ca\u8f93\u5165\u6d41\uff01");
            }
        }
        // The merge runs only after every element has been accepted, and its output goes to the
        // destination stream.
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    }

}
