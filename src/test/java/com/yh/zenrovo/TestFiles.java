/*
 * Builds small files for tests and reads OFD packages back as zip archives. ofd writes one A4 page
 * per given text with ofdrw and can put the red PNG made by png on the first page. entry and names
 * then open the written OFD with java.util.zip, so tests can inspect its XML and resource entries.
 */
package com.yh.zenrovo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Img;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;

/**
 * 测试用的小文件：用 ofdrw 生成 OFD，读取压缩包条目
 */
public final class TestFiles {

    private TestFiles() {
    }

    /**
     * 生成一页一段文字的OFD；withImage 时第一页另有一张图片
     */
    public static Path ofd(Path dir, String name, boolean withImage, String... pageTexts) throws IOException {
        Path file = dir.resolve(name);
        // Closing OFDDoc writes the package to disk, so the path is returned only after the try
        // block ends.
        try (OFDDoc doc = new OFDDoc(file)) {
            for (int i = 0; i < pageTexts.length; i++) {
                VirtualPage page = new VirtualPage(PageLayout.A4());
                // Each text becomes an absolutely placed paragraph at x 20, y 20, width 150, in
                // size 5.
                Paragraph paragraph = new Paragraph(pageTexts[i], 5d);
                paragraph.setPosition(Position.Absolute).setX(20d).setY(20d).setWidth(150d);
                page.add(paragraph);
                if (withImage && i == 0) {
                    // A 20 by 20 image at x 20, y 60, below the paragraph; png rewrites red.png in
                    // the same directory on each call.
                    Img img = new Img(20d, 20d, png(dir));
                    img.setPosition(Position.Absolute).setX(20d).setY(60d);
                    page.add(img);
                }
                doc.addVPage(page);
            }
        }
        return file;
    }

    public static Path png(Path dir) throws IOException {
        // An 8 by 8 RGB image whose top-left 4 by 4 quarter is red; the other pixels keep the
        // default black.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 4, 4);
        g.dispose();
        Path file = dir.resolve("red.png");
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    public static String entry(Path zip, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            ZipEntry entry = zipFile.getEntry(name);
            // A missing entry gives null instead of an exception; contents are decoded as UTF-8.
            return null == entry ? null : new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static List<String> names(Path zip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            List<String> names = new ArrayList<>();
            // Entry names are listed in the archive's own order.
            Collections.list(zipFile.entries()).forEach(e -> names.add(e.getName()));
            return names;
        }
    }
}
