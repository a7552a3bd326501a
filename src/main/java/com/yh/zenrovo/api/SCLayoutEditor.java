/*
 * Exposes OFD and PDF editing operations (watermarking, merging, attaching files and trimming
 * pages) through one shared instance. Each method opens the output file, hands it to a
 * format-specific processor and closes it in a finally block. Most processors also receive the
 * static userDir, which getInstance overwrites on every call, so all callers use whichever
 * directory was passed last. Every operation returns true once it finishes, and failures surface
 * as RuntimeException rather than false. The output stream is opened before any work starts, so
 * the target file is created or truncated even when nothing is written to it.
 */
package com.yh.zenrovo.api;

import com.yh.zenrovo.common.model.AttachmentModel;
import com.yh.zenrovo.common.model.param.SplitParam;
import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.process.ofd.combine.AttachmentAppender;
import com.yh.zenrovo.process.ofd.combine.OfdMerger;
import com.yh.zenrovo.process.ofd.combine.OfdSplitter;
import com.yh.zenrovo.process.ofd.combine.WatermarkWriter;
import com.yh.zenrovo.process.pdf.AttachmentEmbedder;
import com.yh.zenrovo.process.pdf.PdfSplitter;
import com.yh.zenrovo.process.pdf.PdfWatermarker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class SCLayoutEditor {

    /**
     * Shared working directory handed to most processors; being static, it holds whatever the
     * latest getInstance call passed, for every caller.
     */
    private static String userDir;

    /**
     * Private so the only instance is the one created by InstanceHolder.
     */
    private SCLayoutEditor() {

    }

    /**
     * 单例实现
     */
    private static class InstanceHolder{
        /**
         * The JVM initializes this nested class on the first getInstance call, so the editor is
         * created lazily and exactly once without explicit locking.
         */
        private static final SCLayoutEditor INSTANCE = new SCLayoutEditor();
    }

    /**
     * Overwrites the shared userDir before returning the single instance, so the argument affects
     * every later operation, including ones running on other threads.
     */
    public static SCLayoutEditor getInstance(String userDir) {
        SCLayoutEditor.userDir = userDir;
        return InstanceHolder.INSTANCE;
    }

    /**
     * 向ofd文档添加水印,内容水印
     * @param sourcePath:输入路径
     * @param targetPath:输出路路径
     * @param watermarks:水印集合
     */
    public boolean addWatermarkToOFDToContent(String sourcePath, String targetPath, List<Watermark> watermarks) {
        // Passes true, which selects applyToPages so the watermarks go into page content.
        return this.addWatermarkToOFD(sourcePath,targetPath, watermarks,true);
    }

    /**
     * 向ofd文档添加水印,批注内容水印
     * @param sourcePath:输入路径
     * @param targetPath:输出路路径
     * @param watermarks:水印集合
     */
    public boolean addWatermarkToOFD(String sourcePath,String targetPath,List<Watermark> watermarks){
        // Passes false, which selects addAsAnnotations on the WatermarkWriter.
        return this.addWatermarkToOFD(sourcePath,targetPath, watermarks,false);
    }

    /**
     * 向ofd文档添加水印
     * @param sourcePath:输入路径
     * @param targetPath:输出路路径
     * @param watermarks:水印集合
     * @param isContentWatermark:是否是内容水印
     */
    public boolean addWatermarkToOFD(String sourcePath,String targetPath,List<Watermark> watermarks, boolean isContentWatermark){
        FileOutputStream fileOutPutStream= null;
        try {
            // Opening the target first creates or truncates it; with a null watermark list the
            // method still returns true and leaves the target empty.
            fileOutPutStream=new FileOutputStream(targetPath);
            if (watermarks != null) {
                try {
                    // Both modes build the writer from the same arguments; only the final call
                    // differs.
                    WatermarkWriter watermarkWriter = new WatermarkWriter(userDir, sourcePath, fileOutPutStream, watermarks);
                    if(isContentWatermark){
                        watermarkWriter.applyToPages();
                    }else{
                        watermarkWriter.addAsAnnotations();
                    }
                } catch (Exception e) {
                    // Any failure from the writer, checked or unchecked, is rewrapped with its
                    // message appended to a fixed prefix.
                    throw new RuntimeException("添加图片水印失败"+e.getMessage(),e);
                }
            }
        } catch (FileNotFoundException e) {
            // Raised when the target cannot be opened for writing, for example when its parent
            // directory does not exist.
            throw new RuntimeException(e);
        } finally {
            // Closing in finally runs on success and failure alike; an IOException here is thrown
            // as RuntimeException and would replace any exception already leaving the try block.
            if(null!=fileOutPutStream){
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 向PDF文档添加水印
     * @param sourcePath:输入路径
     * @param targetPath:输出路路径
     * @param watermark:水印
     */
    public boolean addWatermarkToPDF(String sourcePath, String targetPath, Watermark watermark) {
        FileOutputStream fileOutPutStream=null;
        try {
            fileOutPutStream=new FileOutputStream(targetPath);
            if (watermark != null) {
                try {
                    // The watermark is added to the loaded document before save, which is the step
                    // that writes into the open stream; a null watermark skips all three and
                    // leaves the target empty.
                    PdfWatermarker watermarker=new PdfWatermarker(sourcePath);
                    watermarker.addWatermark(watermark);
                    watermarker.save(fileOutPutStream);
                } catch (IOException e) {
                    throw new RuntimeException("添加文本水印失败"+e.getMessage(),e);
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=fileOutPutStream){
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 合并多个OFD文档
     */
    public boolean mergeMultipleOFD(List<String> srcFilePaths,String targetPath){
        OutputStream outputStream=null;
        try {
            // A null targetPath makes the call a no-op that still returns true.
            if(null!=targetPath){
                outputStream= Files.newOutputStream(Paths.get(targetPath));
                // An empty source list still leaves an empty target file, because the stream is
                // already open.
                if(!srcFilePaths.isEmpty()){
                    // Each path becomes a File, and the list is copied into a new ArrayList before
                    // it reaches the merger.
                    List<File> files = srcFilePaths.stream().map(path ->Paths.get(path)).map(Path::toFile).collect(Collectors.toList());
                    OfdMerger ofdMerger = new OfdMerger(userDir,outputStream);
                    ofdMerger.merge(new ArrayList<>(files),null, null);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 合并多个PDF文档
     */
    public boolean mergeMultiplePDF(List<String> srcFilePaths,String targetPath){
        OutputStream outputStream=null;
        try {
            if(null!=targetPath){
                outputStream= Files.newOutputStream(Paths.get(targetPath));
                if(!srcFilePaths.isEmpty()){
                    // PDFBox writes the merged result straight into the stream opened above rather
                    // than to a file name.
                    PDFMergerUtility pdfMerger=new PDFMergerUtility();
                    pdfMerger.setDestinationStream(outputStream);
                    // 添加需要合并的PDF文件路径
                    for(String srcFilePath:srcFilePaths){
                        // Sources are appended in list order, so page order follows srcFilePaths;
                        // mergeDocuments then uses main-memory-only buffering, keeping the whole
                        // merge in heap.
                        pdfMerger.addSource(srcFilePath);
                    }
                    // 执行合并操作
                    pdfMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 添加附件到OFD
     */
    public boolean addAttachmentToOFD(String srcFilePath, String destFilePath, List<AttachmentModel> attachmentInfos) {
        OutputStream outputStream=null;
        try {
            if(null!=destFilePath){
                outputStream= Files.newOutputStream(Paths.get(destFilePath));
                // The appender takes the shared userDir, the source path and the open stream; only
                // appendAttachments receives the attachment list.
                AttachmentAppender ofdAttachmentAppend=new AttachmentAppender(userDir,srcFilePath,outputStream);
                try{
                    ofdAttachmentAppend.appendAttachments(attachmentInfos);
                }
                catch (Exception e){
                    // Any failure from appendAttachments is rewrapped with a prefixed message.
                    throw new RuntimeException("OFD添加附件失败："+ e.getMessage(),e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 添加附件到PDF
     */
    public boolean addAttachmentToPDF(String srcFilePath,String destFilePath,List<AttachmentModel> attachmentInfos) {
        OutputStream outputStream=null;
        try {
            if(null!=destFilePath){
                outputStream= Files.newOutputStream(Paths.get(destFilePath));
                // Attachments are added one by one in list order, then the document is saved once
                // into the open stream.
                AttachmentEmbedder pdfAttachAppender=new AttachmentEmbedder(srcFilePath);
                for(AttachmentModel a : attachmentInfos){
                    pdfAttachAppender.addAttachment(a);
                }
                pdfAttachAppender.save(outputStream);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 按页裁切OFD
     */
    public boolean trimPagesForOFD(String srcFilePath, String destFilePath,String[] pages) {
        OutputStream outputStream=null;
        try {
            if(null!=destFilePath){
                outputStream= Files.newOutputStream(Paths.get(destFilePath));
                // The page strings go into SplitParam unchanged; this method does not check their
                // format.
                SplitParam param = new SplitParam(false, pages);
                OfdSplitter ofdSplitter= new OfdSplitter(userDir,srcFilePath,outputStream,param);
                ofdSplitter.split();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }

    /**
     * 按页裁切PDF
     */
    public boolean trimPagesForPDF(String srcFilePath, String destFilePath, String[] pages) {
        OutputStream outputStream=null;
        try {
            if(null!=destFilePath){
                outputStream= Files.newOutputStream(Paths.get(destFilePath));
                SplitParam param = new SplitParam(false, pages);
                // The PDF splitter also receives userDir and is run through finish() rather than
                // split().
                PdfSplitter pdfSplitter = new PdfSplitter(userDir, srcFilePath, outputStream, param);
                pdfSplitter.finish();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(null!=outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return true;
    }



}
