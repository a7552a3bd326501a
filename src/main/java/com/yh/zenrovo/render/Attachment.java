/*
 * Page attachment built either from an existing file or from raw bytes. The byte form first writes
 * the data to a temporary file and then passes that file to the ofdrw attachment, recording the
 * given media type as its format.
 */
package com.yh.zenrovo.render;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 附件；由字节数据创建时写入临时文件
 */
public class Attachment extends org.ofdrw.layout.edit.Attachment {

    public Attachment(String name, Path file) {
        super(name, file);
    }

    public Attachment(String name, String mediaType, byte[] data) {
        super(name, tempFile(name, data));
        setFormat(mediaType);
    }

    private static Path tempFile(String name, byte[] data) {
        // Each call creates its own temporary directory, so two attachments with the same name
        // never overwrite each other's file. Only the file is marked for deletion at JVM exit.
        try {
            Path file = Files.createTempDirectory("ofd-attach").resolve(name);
            Files.write(file, data);
            file.toFile().deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
