/*
 * Font subclass that holds data taken from a PDF: the raw font bytes, character set, subtype,
 * style flags and a separate hash code value. Because ofdrw embeds fonts only from files,
 * setFontData writes the bytes to a temporary file and registers it with setFontFile.
 * getFontFileName prefers an explicitly set name over the one ofdrw derives.
 */
package com.yh.zenrovo.render;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * PDF中提取的字体：记录字体数据、子类型和摘要；ofdrw 只从字体文件嵌入字体，因此字体数据写入临时文件
 */
public class Font extends org.ofdrw.font.Font {

    private String fontFileName;

    private byte[] fontData;

    private String charSet;

    /**
     * Stored separately from Object.hashCode; it is read through getHashCode.
     */
    private int hashCode;

    private String subType;

    private boolean serif;

    private boolean bold;

    private boolean italic;

    public Font(String name, String familyName, int hashCode) {
        super(name, familyName);
        this.hashCode = hashCode;
    }

    /**
     * 默认字体（宋体）
     */
    public static Font getDefault() {
        // Copies only the name and family name of the ofdrw default font, with hash code 0. No
        // font data or other settings are copied.
        org.ofdrw.font.Font font = org.ofdrw.font.Font.getDefault();
        return new Font(font.getName(), font.getFamilyName(), 0);
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep this class.
     */
    @Override
    public Font setPrintableAsciiWidthMap(double[] map) {
        super.setPrintableAsciiWidthMap(map);
        return this;
    }

    public void setFontFileName(String fontFileName) {
        this.fontFileName = fontFileName;
    }

    public String getFontFileName() {
        // Falls back to the ofdrw value when no name was set here.
        return null != fontFileName ? fontFileName : super.getFontFileName();
    }

    /**
     * 设置字体数据，同时写入临时字体文件供嵌入
     */
    public void setFontData(byte[] fontData) {
        this.fontData = fontData;
        try {
            Path dir = Files.createTempDirectory("ofd-font");
            // setFontFileName must be called before this method for that name to be used;
            // otherwise the file is named after the font plus ".ttf". Each call uses a fresh
            // temporary directory.
            Path file = dir.resolve(null != fontFileName ? fontFileName : getName() + ".ttf");
            Files.write(file, fontData);
            // The file is registered for deletion before its directory. deleteOnExit deletes in
            // reverse order of registration, so the file goes first and the directory is then
            // empty when its turn comes.
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            setFontFile(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getFontData() {
        return fontData;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getCharSet() {
        return charSet;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public boolean isSerif() {
        return serif;
    }

    public void setSerif(boolean serif) {
        this.serif = serif;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }
}
