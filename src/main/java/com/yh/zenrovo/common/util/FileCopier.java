/*
 * Reads, writes and extracts ZIP archives with both java.util.zip and Apache Commons Compress,
 * through static methods that share no state. The reading methods load each non-directory entry
 * fully into memory as a map from entry name to bytes. The writing methods do the reverse from a
 * map, or walk a directory tree recursively through addToArchive. copyZipEntry streams one named
 * entry to a caller's stream, and readZipEntry collects that into a byte array. The two unzip
 * methods resolve every entry under a canonical target directory and reject escaping names through
 * checkPath; unzipStream also caps the total bytes written.
 */
package com.yh.zenrovo.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.pdfbox.io.IOUtils;

public class FileCopier {

    /**
     * A 2048-byte copy buffer, used by writeZipMap and zipObjects.
     */
    private static final int BUFFER_SIZE = 1024 * 2;

    /**
     * 1024 * 1024 * 1000 = 1,048,576,000 bytes; only unzipStream reads it, and it counts across
     * all entries of one call, not per entry.
     */
    private static long MAX_UNZIP_BYTES = 1024L * 1024L*1000L; //解压最大字节数

    /**
     * 读取zip文件为map
     * @param zipFile
     * @return
     * @throws IOException
     */
    public static Map<String, byte[]> readZipFile(File zipFile) throws IOException {
        // A HashMap keeps no archive order; if two entries share a name, the later one overwrites
        // the earlier.
        Map<String, byte[]> innerFileBytes = new HashMap<>();
        // ZipFile takes its entries from the archive's central directory and is closed in the
        // finally block even when reading fails.
        ZipFile zipArchiveFile = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipArchiveFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipArchiveEntry = entries.nextElement();
                // Directories are skipped, so the map holds only files, with names keeping their
                // path prefix, e.g. "a/b.txt".
                if (zipArchiveEntry.isDirectory()) {
                    continue;
                }
                InputStream inputStream = zipArchiveFile.getInputStream(zipArchiveEntry);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len = 0;
                // Copies the entry in 4096-byte chunks until read returns -1 at the end of that
                // entry.
                while ((len = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
                inputStream.close();
                innerFileBytes.put(zipArchiveEntry.getName(), output.toByteArray());
            }
        }finally {
            zipArchiveFile.close();
        }
        return innerFileBytes;
    }
    /**
     * 读取ZIP文件二进制读成Map (此方法，不会读取文件夹)
     * @param bytes
     * @return
     */
    public static Map<String, byte[]> readZipBytes(byte[] bytes){
        try{
            // Entry names are always decoded as UTF-8 here, and the checked IOException is
            // rethrown unchecked so callers need not declare it.
            return readZipStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
        }catch(IOException ex){
            throw new RuntimeException(ex);
        }
    }
    /**
     * 读取zip流为map
     * @param inputStream
     * @param charset
     * @return
     */
    public static Map<String, byte[]> readZipStream(InputStream inputStream, Charset charset) throws IOException {
        Map<String, byte[]> innerFileBytes = new HashMap<>();
        // Reads local headers one after another instead of the central directory, using the given
        // charset to decode entry names.
        ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream, charset.name());
        ZipArchiveEntry zipArchiveEntry;

        while ((zipArchiveEntry = zipInputStream.getNextZipEntry()) != null) {
            if(zipArchiveEntry.isDirectory()){
                continue;
            }
            // The archive stream reports end of data at the current entry's boundary, so
            // toByteArray returns just this entry's content.
            innerFileBytes.put(zipArchiveEntry.getName(), IOUtils.toByteArray(zipInputStream));
        }
        // Closing the archive stream and then the caller's stream means the passed-in stream
        // cannot be reused afterwards.
        zipInputStream.close();
        inputStream.close();
        return innerFileBytes;
    }

    /**
     * 压缩zip文件
     *
     * @param fileMap
     * @param fos
     */
    public static void writeZipMap(Map<String, byte[]> fileMap, OutputStream fos) {
        ZipOutputStream zos = null;
        try {
            // Closing zos in the finally block writes the central directory and also closes the
            // caller's stream.
            zos = new ZipOutputStream(fos); // 压缩包

            byte[] bufs = null;
            for (Map.Entry<String, byte[]> en : fileMap.entrySet()) {
                // Null values produce no entry, while an empty array produces an empty entry.
                if (en.getValue() == null) continue;
                bufs = new byte[BUFFER_SIZE];// 创建缓冲区
                // Keys are used verbatim as entry names, so "dir/a.txt" creates a nested path
                // inside the archive.
                zos.putNextEntry(new ZipEntry(en.getKey()));// 创建ZIP实体，并添加进压缩包
                InputStream bais = new ByteArrayInputStream(en.getValue());
                int readLen = 0;
                // 读取待压缩的文件并写进压缩包里
                while ((readLen = bais.read(bufs)) != -1) {
                    zos.write(bufs, 0, readLen);
                }
                zos.flush();
                zos.closeEntry();// 关闭当前 ZIP 实体
                bais.close();
            }
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as a RuntimeException carrying the original
            // as its cause.
            throw new RuntimeException("zip error from ZipUtils：" + e.getMessage(), e);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 压缩目录
     * @param zipOutputStream
     * @param dirFile
     * @throws IOException
     */
    public static void zipDirectory(OutputStream zipOutputStream, File dirFile) throws IOException {
        // try-with-resources finishes the archive and closes the caller's stream as well; a
        // non-directory argument still yields a valid, empty archive.
        try (ZipArchiveOutputStream zipArchiveOutputStream = new ZipArchiveOutputStream(zipOutputStream)) {
            if (dirFile.isDirectory()) {
                // 获取受压缩文件夹下的所有文件
                File[] files = dirFile.listFiles();
                if (files != null) {
                    // 逐个添加受压缩文件夹所有文件进 zipArchiveOutputStream
                    for (File file : files) {
                        // 递归添加文件到压缩包，entryName为保留的原始真实目录结构
                        addToArchive(zipArchiveOutputStream, file, file.getName());
                    }
                }
            }
        }
    }

    // 递归添加文件到压缩包
    public static void addToArchive(ZipArchiveOutputStream zipArchiveOutputStream, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // ZIP格式中对于目录通常以斜杠结束，下面几句是在保留原始目录结构
            String dirName = entryName + "/";
            zipArchiveOutputStream.putArchiveEntry(new ZipArchiveEntry(dirName));
            zipArchiveOutputStream.closeArchiveEntry();
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    // Each level appends to the parent's name, e.g. "x/" + "y.txt" becomes
                    // "x/y.txt".
                    addToArchive(zipArchiveOutputStream, subFile, dirName + subFile.getName());
                }
            }
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                // 同样，保留原始目录结构，调用时要传入一个目录结构的名称
                ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(entryName);
                zipArchiveOutputStream.putArchiveEntry(zipArchiveEntry);
                // 将文件写入到压缩包
                IOUtils.copy(fileInputStream, zipArchiveOutputStream);
                zipArchiveOutputStream.closeArchiveEntry();
            }
        }
    }

    /**
     * 读取压缩件指定路径的文件
     * @param filePath zip压缩文件路径
     * @param entryName zip文件中的文的路径名，不能以斜杠开头
     */
    public static byte[] readZipEntry(String filePath, String entryName) throws Exception{
        byte[] bytes = null;
        // A blank path or entry name returns null, but a missing entry returns an empty array,
        // because copyZipEntry then writes nothing.
        if(!StringUtils2.isBlank(filePath) && !StringUtils2.isBlank(entryName)){
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            copyZipEntry(filePath, entryName, byteArrayOutputStream);
            bytes = byteArrayOutputStream.toByteArray();
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return bytes;
    }
    /**
     * 拷贝读取压缩件指定路径的文件流
     * @param filePath  zip压缩文件路径
     * @param entryName zip文件中的文的路径名，不能以斜杠开头
     * @param output  output流
     */
    public static void copyZipEntry(String filePath, String entryName, OutputStream output) throws Exception{
        if(!StringUtils2.isBlank(filePath) && !StringUtils2.isBlank(entryName)){
            // ZipFile permits direct lookup of a single entry by name without scanning the whole
            // archive.
            try (ZipFile zipFile = new ZipFile(filePath)) {
                // 获取特定条目
                ZipEntry entry = zipFile.getEntry(entryName);
                if (entry == null) {
                    return;
                }
                // 读取该条目的内容
                try (InputStream is = zipFile.getInputStream(entry)) {
                    // A 1 << 19 = 524,288-byte buffer, with a flush after each chunk so data
                    // reaches the caller's stream progressively.
                    byte[] buffer = new byte[1 << 19];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        output.flush();
                    }
                }
            }
        }
    }
    /**
     * 解压缩zip文件到指定目录(带目录)
     * @param zipFile
     * @param extractPath
     * @throws IOException
     */
    public static void unzipFile(File zipFile, String extractPath) throws IOException {
        // The canonical form resolves ".." and symbolic links, giving checkPath a normalized root
        // to compare against.
        File extractDir = new File(extractPath).getCanonicalFile();
        // Check if the extract path exists and create it if not
        if (!extractDir.exists()) {
            if (!extractDir.mkdirs()) {
                throw new IOException("解压目录创建失败: " + extractDir);
            }
        }
        try (ZipFile zipArchiveFile = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zipArchiveFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipArchiveEntry = entries.nextElement();
                File entryDestination = new File(extractDir, zipArchiveEntry.getName());
                // 防止条目名称中的 ".." 写到解压目录之外
                checkPath(extractDir.getAbsolutePath(), entryDestination.getCanonicalPath());
                if (zipArchiveEntry.isDirectory()) {
                    // Create the directory
                    if (!entryDestination.isDirectory()) {
                        if (!entryDestination.mkdirs()) {
                            throw new IOException("failed to create directory " + entryDestination);
                        }
                    }
                } else {
                    // Make sure the parent directory exists
                    File parent = entryDestination.getParentFile();
                    // Archives may list file entries without separate directory entries, so the
                    // parent directories are created on demand.
                    if (!parent.isDirectory()) {
                        if (!parent.mkdirs()) {
                            throw new IOException("failed to create directory " + parent);
                        }
                    }
                    // Files.newOutputStream creates the file or truncates an existing one.
                    try (OutputStream out = Files.newOutputStream(entryDestination.toPath())) {
                        org.apache.commons.compress.utils.IOUtils.copy(zipArchiveFile.getInputStream(zipArchiveEntry), out);
                    }
                }
            }
        }
    }

    /**
     * 解压文件流
     * @param inputStream
     * @param extractPath
     * @throws IOException
     */
    public static void unzipStream(InputStream inputStream, String extractPath) throws IOException {
        File extractDir = new File(extractPath).getCanonicalFile();

        // Check if the extract path exists and create it if not
        if (!extractDir.exists()) {
            extractDir.mkdirs();
        }
        // A running byte total across every entry of this call, compared against MAX_UNZIP_BYTES.
        int count = 0;
        // Entry names are decoded as GBK here, unlike the UTF-8 used by readZipBytes.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
        // 循环每一个文件夹或文件
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            String name = entry.getName();
            // Canonicalizing before checkPath resolves ".." segments and links within the entry
            // name.
            File file = new File(extractDir, name).getCanonicalFile();
            checkPath(extractDir.getAbsolutePath(), file.getAbsolutePath());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // 创建父目录
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                // 写入数据
                byte[] bytes = new byte[1024];
                // Each file is buffered fully in memory and written only after its entry is read
                // to the end.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int len;
                do {
                    len = zipInputStream.read(bytes, 0, bytes.length);
                    if (len != -1) {
                        // The limit is checked before each write: with count at 1,048,575,500 and
                        // len 1024, the sum exceeds 1,048,576,000 and throws, while earlier files
                        // stay on disk.
                        if(count+len > MAX_UNZIP_BYTES){
                            throw new IOException(String.format("写入数据超出ZIP解压最大字节数(%s)限制！", MAX_UNZIP_BYTES));
                        }
                        outputStream.write(bytes, 0, len);
                        count = count + len;
                    }
                } while (len != -1);
                // Files.write creates the file or overwrites it with the buffered bytes.
                Files.write(Paths.get(file.getAbsolutePath()), outputStream.toByteArray());
            }
        }
    }

    /**
     * 按路径的各级名称比较，两个参数须为同一规范形式，同名前缀的兄弟目录不算在目录之内
     */
    private static void checkPath(String directoryPath, String entryPath) throws IOException {
        // For example, with directory /data/out, the entry /data/out/a/b.txt passes and /data/x is
        // rejected.
        if(!Paths.get(entryPath).startsWith(directoryPath)){
            throw new IOException(String.format("不合法的路径：%s",entryPath));
        }
    }

    /**
     * 将文件对象压缩写入输出流
     * @param fileMap
     * @param fos
     */
    public static void zipObjects(Map<String, Object> fileMap, OutputStream fos) {
        // try-with-resources finishes the archive and closes the caller's stream, even when an
        // entry fails.
        try (ZipOutputStream zos = new ZipOutputStream(fos)) {
            byte[] bufs = null;
            for (Map.Entry<String, Object> en : fileMap.entrySet()) {
                if (en.getValue() == null) continue;
                bufs = new byte[BUFFER_SIZE];// 创建缓冲区
                zos.putNextEntry(new ZipEntry(en.getKey()));// 创建ZIP实体，并添加进压缩包
                InputStream bais = null;
                // Only byte[], Path and File are accepted; any other value aborts the whole
                // archive through the exception below.
                if(en.getValue() instanceof byte[]){
                    bais = new ByteArrayInputStream((byte[])en.getValue());
                }else if(en.getValue() instanceof Path){
                    // Path and File values are read from disk only when their entry is written.
                    bais = Files.newInputStream((Path)en.getValue());
                }else if(en.getValue() instanceof File){
                    bais = Files.newInputStream(((File)en.getValue()).toPath());
                }else{
                    throw new RuntimeException("zip压缩失败，文件【" + en.getKey() + "】内容不支持！");
                }
                int readLen = 0;
                // 读取待压缩的文件并写进压缩包里
                while ((readLen = bais.read(bufs)) != -1) {
                    zos.write(bufs, 0, readLen);
                }
                zos.flush();
                zos.closeEntry();// 关闭当前 ZIP 实体
                bais.close();
            }
        } catch (Exception e) {
            // Wraps every failure, including the unsupported-type error, in a RuntimeException
            // that keeps the original as its cause.
            throw new RuntimeException("zip error from ZipUtils：" + e.getMessage(), e);
        }
    }
}
