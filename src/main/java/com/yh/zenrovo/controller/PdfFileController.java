/*
 * Streams a file from disk at /openPDF, with support for HTTP byte ranges. FileAccessService turns
 * the fileName and the optional cookie into a path. The handler then returns bytes start..end with
 * 206 and a Content-Range header, or the whole file with 200. Sizes come from
 * InputStream.available(), and exceptions are logged, not returned to the client.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.service.FileAccessService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("yhPdfFileController")
public class PdfFileController {
    private static final Logger LOG = LoggerFactory.getLogger(PdfFileController.class);
    @Autowired
    private FileAccessService fileAccessService;

    @RequestMapping("/openPDF")
    public void openPdf(@RequestParam(value = "cookie", required = false) String cookie, @RequestParam("fileName") String fileName, HttpServletRequest request, HttpServletResponse response) throws Exception {
        InputStream inputStream = null;
        try {
            // A failure to resolve or open the path is caught below and only logged; inputStream
            // stays null, so finally has nothing to close.
            inputStream = Files.newInputStream(Paths.get(fileAccessService.resolveFilePath(fileName, cookie)));
            int start;
            int end;
            BufferedInputStream bufferedIn = new BufferedInputStream(inputStream);
            ServletOutputStream outputStream = response.getOutputStream();
            BufferedOutputStream bufferedOut = new BufferedOutputStream(outputStream);

            if (request != null && request.getHeader("range") != null) {
                String range = request.getHeader("range");
                // "bytes=0-1023" becomes "0-1023", giving start 0 and end 1023; "bytes=500-" has
                // one part after split, so end is length - 1.
                range = range.replaceAll("[^0-9\\-]", "");
                String[] ranges = range.split("-");
                // available() on the file stream serves as the total length shown after the slash
                // in Content-Range.
                int length = inputStream.available();
                start = Integer.parseInt(ranges[0]);
                if (ranges.length > 1) {
                    end = Integer.parseInt(ranges[1]);
                } else {
                    end = length - 1;
                }
                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                response.setStatus(206);
            }else{
                int length = inputStream.available();
                    start=0;
                    end = length - 1;
                response.setHeader("Access-Control-Expose-Headers", "Accept-Ranges,Content-Range,Content-Length");
                response.setContentLengthLong(end + 1);
                response.setStatus(200);
                response.setHeader("Accept-Ranges", "bytes");
            }

            response.setHeader("UUID", UUID.randomUUID().toString().replaceAll("-", ""));
            response.setHeader("Accept-Ranges", "bytes");
            // The content type is octet-stream for every file, whatever its extension.
            response.setContentType("application/octet-stream");
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition,Content-Encoding,Accept-Ranges,Content-Range");
            // This is an inclusive count, so 0..1023 gives 1024; setContentLength here replaces
            // the long length set in the 200 branch.
            int size = end - start + 1;
            response.setContentLength(size);
            response.flushBuffer();

            bufferedIn.skip(start);
            byte[] buffer = new byte[1024 * 64];
            int len = 0;
            // Copies 64 KiB blocks while counting size down; the block that reaches the count is
            // cut to size, and break leads to the flush below, which pushes the buffered tail to
            // the servlet stream.
            while ((len = bufferedIn.read(buffer, 0, buffer.length)) != -1) {
                if (size <= len) {
                    bufferedOut.write(buffer, 0, size);
                    break;
                }
                size -= len;
                bufferedOut.write(buffer, 0, len);
            }
            bufferedOut.flush();

        }catch (Exception e){
            e.printStackTrace();
            LOG.error("打开pdf文件失败", e);
        } finally {
            // The file stream is closed even after a failure; an IOException from close
            // propagates, because the method declares throws Exception.
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }
}
