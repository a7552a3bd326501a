/*
 * Serializable seal record with ID, name, width, height and image; Lombok generates accessors,
 * equals and hashCode.
 */
package com.yh.zenrovo.model.sign;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;

/**
 * 印章信息
 */
@Data
public class SealInfo implements Serializable {
    private static final long serialVersionUID = -996798560751239743L;

    /**
     * 印章ID
     */
    private String id;
    /**
     * 印章名称
     */
    private String name;
    /**
     * 印章宽度
     */
    private Integer width;
    /**
     * 印章高度
     */
    private Integer height;
    /**
     * 印章图片
     */
    private String img;

    /**
     * Skipped by Jackson in JSON, but still kept in Java serialization.
     */
    @JsonIgnore
    private String serialNumber;

}
