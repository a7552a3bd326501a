/*
 * Maps a file's content, as sniffed by Apache Tika, to a short type label used as a suffix. The
 * path variant opens the file and hands the stream to the stream variant, which detects the MIME
 * type, closes the stream and switches on the result. Every case assigns a label. Unknown types
 * are logged and fall back to "office".
 */
package com.yh.zenrovo.util;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypeDetector {
	private static final Logger LOG = LoggerFactory.getLogger(MimeTypeDetector.class);

	public static String getFileSuffixFromPath(String filePath) throws Exception {
        try (FileInputStream fio = new FileInputStream(filePath)) {
            return getFileSuffix(fio);
        }
    }

	public static String getFileSuffix(InputStream input) throws Exception {
        String fileSuff = null;
        Tika tika = new Tika();
        String mimeType = tika.detect(input);
        // The stream is closed before the switch, so callers cannot read it after detection.
        IOUtils.closeQuietly(input);
        switch (mimeType) {
            case "application/pdf":
                fileSuff = "pdf";
                break;
            // Any ZIP container that Tika does not resolve further is labelled "ofd", not "zip".
            case "application/zip":
                fileSuff = "ofd"; //获取OFD文件
                break;
            // RTF content shares the "doc" label with Word binaries.
            case "application/msword":
            case "application/rtf":
                fileSuff = "doc";
                break;
            case "text/plain":
                fileSuff = "txt";
                break;
            case "application/vnd.ms-excel":
                fileSuff = "xls";
                break;
            case "image/png":
                fileSuff = "png";
                break;
            // Both JPEG spellings map to "jpg", while tiff and tif keep separate labels.
            case "image/jpeg":
            case "image/jpg":
                fileSuff = "jpg";
                break;
            case "image/tiff":
                fileSuff = "tiff";
                break;
            case "image/tif":
                fileSuff = "tif";
                break;
            case "image/gif":
            	fileSuff = "gif";
                break;
            // These generic Tika types cover Office files whose specific format was not
            // determined; they share the fallback label.
            case "application/x-tika-ooxml":
            case "application/x-tika-msoffice":
                fileSuff = "office"; //其他格式文件
                break;
            case "application/xml":
            	fileSuff = "xml";
                break;
            default:
            	LOG.info("没有找到支持的Mime类型，将默认使用office处理，文件MimeType：【{}】", mimeType);
            	fileSuff = "office";
                break;
        }
        
        return fileSuff;
    }

}
