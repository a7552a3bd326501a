package com.yh.zenrovo.common.util;

import java.awt.Font;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * 字体管理器，通过资源名称获取字体文件
 */
public class FontManager {

    // 字体目录
    private static final String MAC_FONT_DIR = "/System/Library/Fonts";
    private static final String WINDOWS_FONT_DIR = "C:/Windows/Fonts";
    private static final String LINUX_FONT_DIR = "/usr/share/fonts";


    // 常规字体名称
    public static final String SIMSUN_FILE = "simsun.ttf"; // 宋体
    public static final String TIMES_FILE = "times.ttf";

    // 字体存储
    private final Map<String, String> fontFiles = new ConcurrentHashMap<>();
    // 字体别名
    private final Map<String, String> aliases = new ConcurrentHashMap<>();
    // 名称正则表达式匹配列表
    private final Map<Pattern, String> patterns = new ConcurrentHashMap<>();
    /**
     * Both fonts are parsed from the classpath at construction. An IOException there makes the
     * singleton unusable.
     */
    private final TrueTypeFont simSunFont;
    private final TrueTypeFont timesFont;

    public TrueTypeFont getSimSunFont() {
        return simSunFont;
    }

    public TrueTypeFont getTimesFont() {
        return timesFont;
    }

    /**
     * 获取 FontManager 单例对象
     *
     * @return the instance
     */
    public static FontManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call. The JVM runs that once, even
     * under concurrent calls.
     */
    private static class Holder {
        private static final FontManager INSTANCE = new FontManager();
    }

    // 私有化 FontManager 构造函数
    private FontManager() {
        try {
            InputStream simsunIs = FontManager.class.getClassLoader().getResourceAsStream(SIMSUN_FILE);
            this.simSunFont = new TTFParser().parse(simsunIs);

            InputStream timesIs = FontManager.class.getClassLoader().getResourceAsStream(TIMES_FILE);
            this.timesFont = new TTFParser().parse(timesIs);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // 加载系统字体
        loadSystemFonts();
    }

    /**
     * 查找字体文件，支持别名，支持名称规则匹配
     *
     * @param fontName
     * @return
     */
    public String findFontFile(String fontName) {
        if (fontName == null) return null;
        String fontFile = fontFiles.get(fontName);
        // Exact name first, then keyword matching. Aliases are consulted only when both of these
        // fail, and registered name patterns last.
        if (fontFile == null) fontFile = matchFontByName(fontName);

        if (fontFile != null) {
            return fontFile;
        }

        // create alias support
        String alias = aliases.get(fontName);
        // An alias resolves only when its target is already an exact registered name.
        if (alias != null && fontFiles.containsKey(alias)) {
            fontFile = fontFiles.get(alias);
            if (fontFile == null) fontFile = matchFontByName(alias);
        }

        // 名称规则匹配
        if (fontFile == null) {
            for (Map.Entry<Pattern, String> entry : patterns.entrySet()) {
                if (entry.getKey().matcher(fontName).matches()) return entry.getValue();
            }
        }

        return fontFile;
    }

    // 根据字体名称（多个关键字作为条件）匹配字体
    private String matchFontByName(String fontName) {
        // "+" acts as a word separator, e.g. "Times+New+Roman" gives the keys Times, New and
        // Roman.
        String fontNm = fontName.replace("+", " "); // 将 "+" 替换为空格

        String[] keys = fontNm.split(" ");
        Set<String> candidates = new HashSet<>(fontFiles.keySet());
        String fname = fontNm;
        for (String k : keys) {

            // Each keyword narrows the candidates. Bold, Italic and Light files are dropped unless
            // the requested name contains that word. Removal stops once a single candidate is
            // left.
            candidates.removeIf(candidate -> {
                if (candidates.size()==1) return false;
                if (!fname.contains("Bold") && candidate.contains("Bold"))
                    return true;
                if (!fname.contains("Italic") && candidate.contains("Italic"))
                    return true;
                if (!fname.contains("Light") && candidate.contains("Light"))
                    return true;
                return !candidate.toLowerCase().contains(k.toLowerCase());
            });

        }
        // 最前面文字强匹配
        candidates.removeIf(f -> !f.toLowerCase().contains(keys[0].toLowerCase()));
        if (candidates.iterator().hasNext()) {
            return fontFiles.get(candidates.iterator().next());
        }
        return null;
    }

    /**
     * Load system fonts: windows, mac os or linux
     */
    public void loadSystemFonts() {
        //If it's windows
        if (OsDetector.isWindows()) {
            // Per-user font installs on Windows live here, apart from the system folder.
            String localAppData = System.getProperty("user.home") + "/AppData/Local/Microsoft/Windows/Fonts";
            scanDirectory(new File(localAppData));
            scanDirectory(new File(WINDOWS_FONT_DIR));
        }
        //otherwise, let's see if it's Mac OS
        else if (OsDetector.isMacOs()) scanDirectory(new File(MAC_FONT_DIR));
        else if (OsDetector.isMacOsX()) scanDirectory(new File(MAC_FONT_DIR));
            //if not it might be Linux
        else if (OsDetector.isLinux()) scanDirectory(new File(LINUX_FONT_DIR));
    }

    /**
     * Load font keys and path from property file
     *
     * @param path the property file path
     */
    public void loadPropertiesFile(String path) {
        if (StringUtils2.isNotBlank(path)) {
            File file = new File(path);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    Properties props = new Properties();
                    props.load(reader);
                    for (String key : props.stringPropertyNames()) {
                        // Property entries replace scanned entries with the same name. Their paths
                        // are stored without checking the file.
                        fontFiles.put(key, (String) props.get(key));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Add font alias, such as a=b, when try to find font by name a, it will search for b instead
     * for example: "opensans" : => "Open Sans"
     *
     * @param alias  the custom font name
     * @param target the mapped font name
     */
    public FontManager addAlias(String alias, String target) {
        if (alias == null || alias.length() == 0) return this;
        if (target == null || target.length() == 0) return this;
        aliases.put(alias, target);
        return this;
    }

    /**
     * add regex pattern of font file.
     * notice: matching is scanning the full map, it will be slower
     * recommend to use registerfont method or add known alias
     *
     * @param pattern  the pattern for the font name
     * @param fileName the font file name
     */
    public FontManager addPattern(String pattern, String fileName) {
        if (pattern == null || pattern.length() == 0) return this;
        if (fileName == null || fileName.length() == 0) return this;
        try {
            // An invalid regular expression is ignored without notice.
            Pattern p = Pattern.compile(pattern);
            patterns.put(p, fileName);
        } catch (Exception ex) {
        }
        return this;
    }


    /**
     * Scan a directory for fonts
     *
     * @param directory the directory
     */
    public void scanDirectory(File directory) {
        if (directory != null && directory.exists()
                && directory.isDirectory()) {
            // Get all files in the directory
            File[] files = directory.listFiles();
            // 无权读取的目录返回 null，跳过
            if (files == null) return;

            for (File file : files) {
                if (file.isDirectory()) {
                    // recursive call
                    scanDirectory(file);
                } else registerFontFile(file); // Must check file to see if we can create a font
            }
        }

    }

    // Register a font file
    public void registerFontFile(File file) {
        try {
            // Files that are not parseable fonts throw here and are skipped silently.
            Font awtFont = Font.createFont(Font.TRUETYPE_FONT, file);
            registerFont(awtFont.getFontName(), file.getPath());
            // Localised names are registered too, so a font can be found by its Chinese or English
            // name.
            if (!awtFont.getFontName().equals(awtFont.getFontName(Locale.CHINA)))
                registerFont(awtFont.getFontName(Locale.CHINA), file.getPath());
            if (!awtFont.getFontName().equals(awtFont.getFontName(Locale.US)))
                registerFont(awtFont.getFontName(Locale.US), file.getPath());
        } catch (Exception ex) {
        }
    }

    /**
     * Register a font with custom font name and file path
     *
     * @param name the custom font name
     * @param path the path of the file
     */
    public FontManager registerFont(String name, String path) {
        if (name == null || name.length() == 0) return this;
        File file = new File(path);
        if (!file.exists() || file.isDirectory()) return this;
        String filename = file.getName().toLowerCase();
        // The extension test runs on the lower-cased name, so ".TTF" also matches.
        if (filename.endsWith("otf") || filename.endsWith("ttf") || filename.endsWith("ttc"))
            synchronized (fontFiles) {
                fontFiles.put(name, path);
            }
        return this;

    }


}
