/*
 * Manages a working folder on disk. The main constructor creates a randomly named folder under a
 * parent directory and can unpack a zip into it, given as a File, a path String, a Path, an
 * InputStream or a byte array. Callers then read, write and delete entries by relative name. zipTo
 * packs the whole tree into an output stream and can delete the folder afterwards. If construction
 * fails, clean runs before the error is rethrown.
 */
package com.yh.zenrovo.common.process;

import com.yh.zenrovo.common.util.FileCopier;
import com.yh.zenrovo.common.util.DocumentUtils;
import com.yh.zenrovo.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.utils.IOUtils;

/**
 *
 * @Description 临时目录
 */
public class TempDirectory {
    private Path dir;

    public TempDirectory(String parentDir, Object source) {
        dir = Paths.get(parentDir, DocumentUtils.randomId());
        try {
            // The folder is created only if absent; if it already exists it is reused and unpacked
            // into.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            // A null source leaves an empty folder; a String is treated as a path to a zip file,
            // not as content.
            if (null != source) {
                if (source instanceof File || source instanceof String) {
                    FileCopier.unzipFile(
                            source instanceof File ? (File) source : new File((String) source),
                            dir.toAbsolutePath().toString());
                } else if (source instanceof Path) {
                    FileCopier.unzipFile(((Path) source).toFile(), dir.toAbsolutePath().toString());
                } else if (source instanceof InputStream) {
                    FileCopier.unzipStream((InputStream) source, dir.toAbsolutePath().toString());
                } else if (source instanceof byte[]) {
                    FileCopier.unzipStream(new ByteArrayInputStream((byte[]) source),
                            dir.toAbsolutePath().toString());
                } else {
                    // Thrown inside the try, so the catch below still runs clean and wraps this in
                    // another RuntimeException.
                    throw new RuntimeException("参数传递有误，源文件仅支持文件对象、字节数组以及输入流！");
                }
            }
        } catch (Exception e) {
            // dir is assigned before the try, so clean always has a path to remove here.
            this.clean();
            throw new RuntimeException(e);
        }
    }

    public TempDirectory(String parentDir) {
        this(parentDir, null);
    }

    /**
     * Wraps an existing path as it is: nothing is created or unpacked, and the boolean is not
     * read; it only separates this overload from (String, Object).
     */
    public TempDirectory(String dir, boolean emptyDir) {
        this.dir = Paths.get(dir);
    }

    /**
     * Joins the name under the absolute folder, so a nested name such as "a/b.xml" gives a nested
     * path.
     */
    public Path resolve(String subDir) {
        return Paths.get(dir.toAbsolutePath().toString(), subDir);
    }

    public byte[] readBytes(String fileName) {
        Path file = resolve(fileName);
        try {
            // A missing file gives null rather than an empty array.
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null data is ignored; missing parent folders are created, and an existing target is
     * overwritten because newOutputStream truncates by default.
     */
    public void write(String fileName, Object data) {
        if (null != data) {
            OutputStream output = null;
            InputStream input = null;
            try {
                Path target = resolve(fileName);
                Path targetParent = target.getParent();
                if (!Files.exists(targetParent)) {
                    Files.createDirectories(targetParent);
                }
                output = Files.newOutputStream(target);
                if (data instanceof File) {
                    IOUtils.copy((File) data, output);
                } else if (data instanceof InputStream) {
                    // The caller's stream is closed in finally together with the output, so
                    // ownership passes to this method.
                    input = (InputStream) data;
                    IOUtils.copy(input, output);
                } else if (data instanceof String) {
                    Path source = Paths.get((String) data);
                    // If the named source does not exist, the target file has still been created
                    // and stays empty.
                    if (Files.exists(source)) {
                        input = Files.newInputStream(source);
                        IOUtils.copy(input, output);
                    }
                } else if (data instanceof Path) {
                    input = Files.newInputStream((Path) data);
                    IOUtils.copy(input, output);
                } else if (data instanceof byte[]) {
                    input = new ByteArrayInputStream((byte[]) data);
                    IOUtils.copy(input, output);
                } else {
                    // Removes the whole temporary folder, not just this target; the catch then
                    // wraps the error again.
                    this.clean();
                    throw new RuntimeException("不支持的数据格式！");
                }

            } catch (Exception e) {
                throw new RuntimeException("添加文件异常，" + e.getMessage() + "！", e);
            } finally {
                IOUtils.closeQuietly(input);
                IOUtils.closeQuietly(output);
            }
        }
    }

    public void deleteFile(String fileName) {
        ZipUtils.deleteRecursively(resolve(fileName).toString());
    }

    /**
     * The try-with-resources finishes the zip and closes the caller's output before any cleanup;
     * timings go to standard output.
     */
    public void zipTo(OutputStream output, boolean clean) throws Exception {
        long start = System.currentTimeMillis();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(output)) {
            // One timestamp is taken, so every entry gets the same creation, access and
            // modification time.
            FileTime fileTime = FileTime.fromMillis(System.currentTimeMillis());
            addDirectory(dir.toAbsolutePath().toString(), "", fileTime, zipOutputStream);
        }
        System.out.println("文件打包耗时：" + (System.currentTimeMillis() - start));
        long cleanStart = System.currentTimeMillis();
        if (clean) this.clean();
        System.out.println("清理临时文件耗时：" + (System.currentTimeMillis() - cleanStart));
    }

    public void clean() {
        if (null != dir) ZipUtils.deleteRecursively(dir.toString());
    }

    /**
     * parentPath is the zip prefix. It is empty at the root and ends with "/" below it, so entry
     * names are relative to the temp folder. Example: file b.xml inside folder a gives the entries
     * "a/" and "a/b.xml".
     */
    private void addDirectory(String sourcePath, String parentPath, FileTime fileTime,
                              ZipOutputStream zipOutputStream) throws IOException {
        File sourceFile = new File(sourcePath);
        // 获取源文件或者文件夹下的文件集合
        File[] files = sourceFile.listFiles();


        // listFiles gives null only when the path is not a readable directory; an empty folder
        // gives an empty array and an empty zip.
        if (files == null) throw new RuntimeException("目录中没有任何文件无法打包");

        for (File value : files) {
            String zipPath = value.getName();
            if (parentPath != null && !"".equals(parentPath)) {
                zipPath = parentPath + zipPath;
            }
            if (value.isDirectory()) {
                zipPath = zipPath + "/";
            }
            // Folders get their own entry with no data; the next putNextEntry closes it.
            putEntry(zipOutputStream, fileTime, zipPath);
            if (value.isDirectory()) {//判断是否是文件夹，是递归添加，否写入zip文件
                addDirectory(value.getAbsolutePath(), zipPath, fileTime, zipOutputStream);
            } else {
                // Copies the file content and then closes its entry.
                writeFileEntry(zipOutputStream, value);
            }
        }
    }

    private void writeFileEntry(ZipOutputStream zipOutputStream, File sourceFile) throws IOException {
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(sourceFile.toPath()))) {
            // Copies in 1 KB chunks until read returns a value of 0 or less.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                zipOutputStream.write(buf, 0, len);
            }
            zipOutputStream.flush();
            zipOutputStream.closeEntry();
        }
    }

    private void putEntry(ZipOutputStream zipOutputStream, FileTime fileTime, String zipPath) throws IOException {
        ZipEntry zipEntry = new ZipEntry(zipPath);
        zipEntry.setCreationTime(fileTime);
        zipEntry.setLastAccessTime(fileTime);
        zipEntry.setLastModifiedTime(fileTime);
        zipOutputStream.putNextEntry(zipEntry);
    }
}
