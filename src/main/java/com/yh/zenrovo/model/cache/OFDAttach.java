package com.yh.zenrovo.model.cache;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * OFD附件的信息
 *
 */
@Data
@AllArgsConstructor
public class OFDAttach implements Serializable {

    /**
     * 附件的UUID
     */
    private String uuid;

    /**
     * 原附件文件名
     */
    private String fileName;

    /**
     * 文件地址
     */
    private String filePath;

    /**
     * 水印文件地址
     */
    private String wmFilePath;

    /**
     * 父级ID
     */
    private String parentID;

    /**
     * 子级ID
     */
    private Set<String> childIds;

}
