package com.yh.zenrovo.model.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * OFD的缓存Key
 *
 */
public class OFDCache implements Serializable {

    /**
     * 根据UUID，获取OFD文件名 : K = UUIDYHTECH_FILE_NAME, V = String
     */
    public static String getOFDFileNameKey(String uuid) {
        // Has no separator before the suffix, unlike the other keys. For example, "abc" gives
        // "abcYHTECH_FILE_NAME".
        return uuid + "YHTECH_FILE_NAME";
    }


    /**
     * 根据UUID，获取OFDDocument
     * K = UUID_index_SHADE_DOC,
     * V = List<OFDDocument>
     */
    public static String getShadeDocKey(String uuid, Integer docIndex) {
        // An Integer docIndex is joined as text, so null gives "uuid_null_SHADE_DOC" rather than
        // an error.
        return uuid + "_" + docIndex + "_SHADE_DOC";
    }

    /**
     * 所有Page ID，K = UUID_SHADE_PAGES, V = List<String>
     */
    public static String getShadePagesKey(String uuid) {
        return uuid + "_SHADE_PAGES";
    }

    /**
     * 获取UUID的所有关键字 K = UUID_SHADE_KEYWORDS, V = List<String>
     */
    public static String getShadeKeywordsKey(String uuid) {
        return uuid + "_SHADE_KEYWORDS";
    }

    /**
     * 获取范围对象
     * K = UUID_index_SHADE_AREA,
     * V = List<OFDShadeArea>
     */
    public static String getShadeAreaKey(String uuid, Integer docIndex) {
        return uuid + "_" + docIndex + "_SHADE_AREA";
    }

    /**
     * 获取当前的文档的字体ID最大值
     * K = UUID_index_SHADE_FONT_MAX_ID,
     * V = Integer
     */
    public static String getShadeFontMaxIDKey(String uuid, Integer docIndex) {
        return uuid + "_" + docIndex + "_SHADE_FONT_MAX_ID";
    }

    /**
     * 获取当前的文档的图片ID最大值
     * K = UUID_index_SHADE_IMAGE_MAX_ID,
     * V = Integer
     */
    public static String getShadeImageMaxIDKey(String uuid, Integer docIndex) {
        return uuid + "_" + docIndex + "_SHADE_IMAGE_MAX_ID";
    }

    /**
     * 获取当前的文档的Unit ID最大值
     */
    public static String getDocumentMaxUnitIDKey(String uuid, Integer docIndex) {
        // The suffix lacks the SHADE prefix, so this key differs from the font and image max ID
        // keys.
        return uuid + "_" + docIndex + "_MAX_UNIT_ID";
    }

    /**
     * 获取公共资源地址
     * K = UUID_SHADE_PUBLIC_RES_PATH,
     * V = String
     */
    public static String getShadePublicResPathKey(String uuid) {
        return uuid + "_SHADE_PUBLIC_RES_PATH";
    }

    /**
     * 获取OFD的内存数据，这里用于存放"模拟文件系统中的资源"，例如 : Res中的xml、内置字体、图片等
     * K = UUID_OFD_MEMORY_DATA_MAP,
     * V = Map < String , MemoryData >
     *
     * @return Key
     */
    public static String getOFDMemoryDataMapKey(String uuid) {
        return uuid + "_OFD_MEMORY_DATA_MAP";
    }

    /**
     * 获取OFD的权限信息 K = UUID_OFD_PERMISSION<br>
     */
    public static String getOFDPermissionKey(String uuid) {
        return uuid + "_OFD_PERMISSION";
    }

    /**
     * 获取指定OFD文件对应的附件信息的ID索引 : Key = fileID_OFD_FILE_ID
     * fileID代表OFD文件，可通过此ID查出当前OFD文件有哪些附件.<br>
     *
     * @param fileID 文件的ID
     * @return 文件ID对应的缓存Key
     */
    public static String getOFDFileIDKey(String fileID) {
        // Built from the file ID, not the UUID, so getKeysByUUID never returns it.
        return fileID + "_OFD_FILE_ID";
    }

    /**
     * Builds the keys tied to one UUID, so its cache entries can be gathered in one call. Image
     * max ID and unit ID keys are not in this list.
     */
    public static List<String> getKeysByUUID(String uuid) {
        List<String> keys = new ArrayList<>();
        keys.add(getOFDFileNameKey(uuid));
        // 按文档序号 0..9 收集各文档的Key
        for (int i = 0; i < 10; i++) {
            keys.add(getShadeDocKey(uuid, i));
            keys.add(getShadeFontMaxIDKey(uuid, i));
            keys.add(getShadeAreaKey(uuid, i));
        }
        keys.add(getShadePagesKey(uuid));
        keys.add(getShadeKeywordsKey(uuid));
        keys.add(getShadePublicResPathKey(uuid));
        keys.add(getOFDMemoryDataMapKey(uuid));
        keys.add(getOFDPermissionKey(uuid));
        return keys;
    }

}
