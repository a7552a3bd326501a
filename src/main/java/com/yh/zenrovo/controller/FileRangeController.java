/*
 * Serves one font entry (ttf or otf) from inside a zip-format attachment, with support for HTTP
 * byte ranges. The attachment's file path is looked up in an EHcache by the key in parameter u.
 * The entry named by f is then opened through ZipFile and copied to the response. A Range header
 * gives a 206 reply with Content-Range; without one, the whole entry is sent with 200. Every
 * failure, including a missing cache record or an unsupported extension, is caught and logged, and
 * this handler writes no error body.
 */
package com.yh.zenrovo.controller;

import com.yh.zenrovo.model.cache.OFDAttach;
import com.yh.zenrovo.util.EHcacheUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("yhFileRangeReadController")
@RequestMapping("fs")
public class FileRangeController {
    private static final Logger LOG = LoggerFactory.getLogger(FileRangeController.class);
    // file extension -> content subtype of the entries that may be read in ranges
    private Map<String, String> typeMap=new HashMap<>(Map.of("ttf", "x-font-ttf", "otf", "x-font-otf"));
    @RequestMapping("/openFileRange")
    public void serveFileRange(@RequestParam(value = "cookie", required = false) String cookie, @RequestParam("u") String attachKey, @RequestParam("f") String fileName, HttpServletRequest request, HttpServletResponse response){
        try {
            // The cached value is cast to OFDAttach, so a different type under the key throws
            // ClassCastException, which the catch at the end only logs.
            OFDAttach attach = (OFDAttach) EHcacheUtil.getInstance().get(attachKey);
            // A null cache hit, or a path that no longer exists on disk, skips everything and
            // reaches the not-found exception at the end.
            if (null != attach && Files.exists(Paths.get(attach.getFilePath()))) {
                // The extension is the text after the last dot, so "fonts/a.b.ttf" gives "ttf",
                // while a name with no dot gives null.
                String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : null;
                if (null==ext){
                    throw new RuntimeException("未取得分片文件后缀！");
                }
                // The lookup is case-sensitive, so "TTF" is rejected; the matched value is later
                // appended to "application/" to form the Content-Type.
                if (!typeMap.containsKey(ext)){
                    throw new RuntimeException("文件类型【"+ext+"】暂不支持分片读取！");
                }
                Charset charset = StandardCharsets.UTF_8;
                // A name containing any character in U+4E00..U+9FA5 makes the archive's entry
                // names decode as GBK instead of UTF-8; with the wrong charset, getEntry finds no
                // match.
                if (Pattern.compile("[\\u4e00-\\u9fa5]").matcher(fileName).find()) {
                    charset = Charset.forName("GBK");
                }
                try (ZipFile file = new ZipFile(attach.getFilePath(), charset)) {
                    ZipEntry entry = file.getEntry(fileName);
                    // An unknown entry name writes no body and leaves through the return after
                    // this block.
                    if (null != entry) {
                        try (InputStream inputStream = file.getInputStream(entry);
                             BufferedInputStream bufferedIn = new BufferedInputStream(inputStream);
                             BufferedOutputStream bufferedOut = new BufferedOutputStream(response.getOutputStream());) {
                            // available() on the entry stream is taken as the entry's total
                            // length; it feeds Content-Range, the open-ended end and the 200
                            // Content-Length.
                            int length = inputStream.available();
                            int start;
                            int end;
                            if (request != null && request.getHeader("range") != null) {
                                String range = request.getHeader("range");
                                // Everything except digits and '-' is stripped, so "bytes=100-199"
                                // becomes "100-199", giving start 100 and end 199; "bytes=100-"
                                // splits into one part, so end becomes length - 1.
                                range = range.replaceAll("[^0-9\\-]", "");
                                String[] ranges = range.split("-");
                                start = Integer.parseInt(ranges[0]);
                                if (ranges.length > 1) {
                                    end = Integer.parseInt(ranges[1]);
                                } else {
                                    end = length - 1;
                                }
                                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
                                response.setStatus(206);
                            }else{
                                length = inputStream.available();
                                start=0;
                                end = length - 1;
                                response.setHeader("Access-Control-Expose-Headers", "Accept-Ranges,Content-Range,Content-Length");
                                response.setContentLengthLong(end + 1);
                                response.setStatus(200);
                                response.setHeader("Accept-Ranges", "bytes");
                            }
                            // Each response gets a fresh 32-hex-character id, which is a random
                            // UUID with its dashes removed.
                            response.setHeader("UUID", UUID.randomUUID().toString().replaceAll("-", ""));
                            response.setHeader("Accept-Ranges", "bytes");
                            response.setContentType("application/" + typeMap.get(ext));
                            response.setHeader("Access-Control-Allow-Origin", "*");
                            // setHeader replaces any earlier value, so this exposed-header list is
                            // the one sent in both branches.
                            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition,Content-Encoding,Accept-Ranges,Content-Range");
                            // size is the inclusive byte count, so start 100 and end 199 gives
                            // 100; setting it as Content-Length replaces the value set in the 200
                            // branch.
                            int size = end - start + 1;
                            response.setContentLength(size);
                            // Flushing commits the status and headers before any body bytes are
                            // read.
                            response.flushBuffer();
                            // Moves to the start offset in the decompressed entry stream.
                            bufferedIn.skip(start);
                            byte[] buffer = new byte[1024 * 64];
                            int len;
                            // Copies 64 KiB blocks while counting size down; the block that
                            // reaches the remaining count is cut to size and the method returns.
                            // For example, size 100000 writes 65536 bytes, then 34464. The return
                            // closes the streams, which flushes bufferedOut.
                            while ((len = bufferedIn.read(buffer, 0, buffer.length)) != -1) {
                                if (size <= len) {
                                    bufferedOut.write(buffer, 0, size);
                                    return;
                                }
                                size -= len;
                                bufferedOut.write(buffer, 0, len);
                            }
                        }
                    }
                    // Reached when the entry is missing or the stream ended before size was used
                    // up; neither case throws not-found.
                    return;
                }
            }
            // Only a null cache record or a missing file reaches this line; the extension checks
            // throw earlier.
            throw new RuntimeException("未找到文件！");
        }catch (Exception e){
            e.printStackTrace();
            LOG.error("分片请求文件失败", e);
        }
    }
}
