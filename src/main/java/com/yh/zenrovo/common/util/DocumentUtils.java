/*
 * Static helpers shared by document processing: random IDs, cache-directory and native-library
 * names, OFD value formatting, colour and page-number parsing, license reading and running
 * external converter processes. The methods share no mutable state. The only static field is a
 * compiled regex, which is immutable and can be used from any thread. runConvert hands straight to
 * runProcess, which fills the caller's ConvertResult through two reader threads and returns only
 * after both have finished.
 */
package com.yh.zenrovo.common.util;

import com.yh.zenrovo.common.convert.ConvertResult;
import com.yh.zenrovo.common.convert.OutputReaderThread;
import com.yh.zenrovo.common.enums.Align;
import com.yh.zenrovo.common.enums.CacheType;
import com.yh.zenrovo.common.license.LicenseVerifier;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.YHHelp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 文档处理的公共方法
 */
public class DocumentUtils {

    /**
     * Matches an underscore, digits and an optional last extension at the end of a name:
     * report_12.pdf captures 12 and page_3 captures 3, but a_2.tar.gz does not match because no
     * dot may follow the extension.
     */
    private static final Pattern SUFFIX_INDEX = Pattern.compile("_(\\d+)(\\.[^./]*)?$");

    private DocumentUtils() {
    }

    /**
     * 随机标识（不含连字符）
     */
    public static String randomId() {
        // Yields 32 lowercase hex characters, while randomUuid below keeps the 36-character
        // hyphenated form.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 随机UUID
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 缓存目录：name（SDK工作目录）为空时使用系统临时目录
     */
    public static String getCacheDir(String name, CacheType cacheType) {
        String base = StringUtils2.isBlank(name) ? System.getProperty("java.io.tmpdir") : name;
        // Builds <base>/temp/<cache type name in lower case>. A blank name falls back to
        // java.io.tmpdir, and a relative base is made absolute against the working directory. The
        // directory is only named here, not created.
        return Paths.get(base, "temp", cacheType.name().toLowerCase()).toAbsolutePath().toString();
    }

    /**
     * 去掉首尾的斜杠
     */
    public static String trimSlashes(String path) {
        if (null == path) {
            return null;
        }
        // Removes every leading and trailing forward slash and keeps the inner ones: //a/b/
        // becomes a/b, and / becomes an empty string.
        return path.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    /**
     * 以空格拼接数值（OFD数组格式）
     */
    public static String joinValues(Object... values) {
        // Each value goes through String.valueOf, so joinValues(0, 0, 210.5, 297) gives 0 0 210.5
        // 297 and a null element becomes the text null.
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(" "));
    }

    /**
     * 按对齐方式计算偏移，对齐方式为空或绝对定位时返回null
     */
    public static Double alignOffset(Align align, double size, double pageSize) {
        // Passes pageSize before size to YHHelp.alignOffset, which is the reverse of this method's
        // own parameter order.
        return YHHelp.alignOffset(pageSize, size, null == align ? null : align.name());
    }

    /**
     * 解析十六进制颜色 #RRGGBB 或 #RRGGBBAA，返回 r,g,b,alpha（无alpha时为255）
     */
    public static int[] parseHexColor(String color) {
        int[] rgba = new int[]{0, 0, 0, 255};
        if (StringUtils2.isBlank(color)) {
            return rgba;
        }
        String hex = color.trim().startsWith("#") ? color.trim().substring(1) : color.trim();
        // Reads two hex digits per component only while enough characters remain. #FF8000 gives
        // 255,128,0 with alpha 255, and #FFF sets only red to 255. A non-hex digit makes parseInt
        // throw NumberFormatException.
        for (int i = 0; i < 4 && hex.length() >= i * 2 + 2; i++) {
            rgba[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return rgba;
    }

    /**
     * 取文件名中最大的 _N 序号，没有时为0
     */
    public static AtomicInteger findMaxSuffixIndex(List<String> names) {
        int max = 0;
        if (null != names) {
            for (String name : names) {
                // A null entry is matched as an empty string and a name without the suffix adds
                // nothing. For [a_2.png, a_10.png, b.png] the result is 10, and null or empty
                // input gives 0.
                Matcher matcher = SUFFIX_INDEX.matcher(null == name ? "" : name);
                if (matcher.find()) {
                    max = Math.max(max, Integer.parseInt(matcher.group(1)));
                }
            }
        }
        return new AtomicInteger(max);
    }

    /**
     * 解析页码段，如 "1,3-5" 得到 [1, 3, 4, 5]，空串得到空列表
     */
    public static List<Integer> parseNumberSegment(String segment) {
        List<Integer> numbers = new ArrayList<>();
        if (StringUtils2.isBlank(segment)) {
            return numbers;
        }
        for (String part : segment.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            // The dash search starts at index 1, so a leading minus stays part of a single number:
            // -3 is read as the value -3, not as a range.
            int dash = part.indexOf('-', 1);
            if (dash < 0) {
                numbers.add(Integer.parseInt(part));
            } else {
                int start = Integer.parseInt(part.substring(0, dash).trim());
                int end = Integer.parseInt(part.substring(dash + 1).trim());
                // A range is expanded in ascending order whichever end comes first, so 5-3 yields
                // 3, 4, 5. Duplicates are kept, so 1,1-2 yields 1, 1, 2. A missing end such as 4-
                // makes parseInt throw.
                for (int i = Math.min(start, end); i <= Math.max(start, end); i++) {
                    numbers.add(i);
                }
            }
        }
        return numbers;
    }

    /**
     * 解析页码数组（从1开始），每一项可为单页或页码段
     */
    public static List<Integer> parsePageNumbers(String[] pages) {
        List<Integer> numbers = new ArrayList<>();
        // Appends each entry's numbers in array order, without sorting or removing duplicates. A
        // null array throws NullPointerException.
        for (String page : pages) {
            numbers.addAll(parseNumberSegment(page));
        }
        return numbers;
    }

    /**
     * 执行外部转换程序
     */
    public static void runConvert(String[] cmd, ConvertResult result, long timeout) throws Exception {
        runProcess(cmd, result, timeout);
    }

    /**
     * 启动子进程并读取其标准输出与错误输出，超时后结束子进程，结果写入result
     */
    public static void runProcess(String[] cmd, ConvertResult result, long timeout) throws Exception {
        // The array is run directly, not through a shell: cmd[0] is the program and each later
        // element is one argument.
        Process process = new ProcessBuilder(cmd).start();
        // Stdout and stderr are drained on their own threads, tagged 0 and 1, so the child cannot
        // stall on a full pipe while this thread waits.
        OutputReaderThread out = new OutputReaderThread(process.getInputStream(), 0, result);
        OutputReaderThread err = new OutputReaderThread(process.getErrorStream(), 1, result);
        out.start();
        err.start();
        try {
            // The timeout is in milliseconds. When it expires the child is killed and the method
            // still returns normally, and result keeps whatever was read.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // On interruption the child is killed and the exception is rethrown without joining
            // the reader threads.
            process.destroyForcibly();
            throw e;
        }
        // Waiting for both readers means the caller does not get control back while they are still
        // writing into result.
        out.join();
        err.join();
    }

    /**
     * 加密转换参数
     */
    public static String aesEncrypt(String text) throws Exception {
        // Encrypts with the fixed key AppConstants.CIPHER_KEY and returns the result as Base64
        // text.
        return AESUtil.encryptToBase64(text, AppConstants.CIPHER_KEY);
    }

    /**
     * 读取授权信息：第一项为证书原文的Base64，第二项为解密后的证书内容
     */
    public static String[] getAuthInfo(Path licensePath) throws Exception {
        // Both reads use the same absolute path and LicenseVerifier.machineFingerprint. They
        // differ only in the boolean flag: false for the first entry and true for the second.
        String path = licensePath.toAbsolutePath().toString();
        return new String[]{LicenseVerifier.readLicenseFile(path, false, LicenseVerifier.machineFingerprint),
                LicenseVerifier.readLicenseFile(path, true, LicenseVerifier.machineFingerprint)};
    }

    /**
     * 按线程数把PDF页面分段，每段为从0开始的 [起始页, 结束页]
     */
    public static int[][] pdfPageRanges(File pdf, int threads, int quality) throws IOException {
        int pageCount;
        try (PDDocument document = PDDocument.load(pdf)) {
            pageCount = document.getNumberOfPages();
        }
        // Makes no more parts than pages, and at least one part even when threads is zero or
        // negative.
        int parts = Math.max(1, Math.min(threads, pageCount));
        int[][] ranges = new int[parts][];
        int start = 0;
        for (int i = 0; i < parts; i++) {
            // The first pageCount % parts ranges get one extra page: 10 pages on 3 threads give
            // ranges [0,3], [4,6] and [7,9]. With zero pages the single range is [0,0].
            int size = pageCount / parts + (i < pageCount % parts ? 1 : 0);
            ranges[i] = new int[]{start, Math.max(start, start + size - 1)};
            start += size;
        }
        return ranges;
    }

    /**
     * 本地库文件名：withArch为true时带平台后缀，否则为 name.dll 或 libname.so
     */
    public static String libraryName(String name, boolean withArch) {
        if (withArch) {
            return YHHelp.getNativeLibName(name);
        }
        // Any system other than Windows gets the lib-prefixed .so form, so pdf becomes pdf.dll on
        // Windows and libpdf.so elsewhere.
        return YHHelp.isWindows() ? name + ".dll" : "lib" + name + ".so";
    }
}
