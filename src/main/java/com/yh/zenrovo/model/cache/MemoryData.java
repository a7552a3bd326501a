/*
 * Holds a byte payload tagged as text or binary, serializable for exchange in memory.
 */
package com.yh.zenrovo.model.cache;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 内存中的数据交换模型
 *
 */
@Data
@AllArgsConstructor
public class MemoryData implements Serializable {

    /**
     * 数据类型
     */
    private DataType dataType;

    /**
     * 实体数据
     */
    private byte[] data;

    /**
     * 数据类型 : 文本 or 字节流
     */
    public enum DataType {
        /**
         * Text content is still held in the byte array.
         */
        TEXT,
        BYTE
    }
}
