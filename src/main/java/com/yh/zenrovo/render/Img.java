/*
 * Holds an image that has already been added to document resources: its resource ID and name, its
 * size and position in millimetres, an optional transform matrix, and an ofdrw position. Lombok
 * generates getters, setters, equals and hashCode, and its setters return this so calls can be
 * chained.
 */
package com.yh.zenrovo.render;

import lombok.Data;
import lombok.experimental.Accessors;

import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.layout.element.Position;

/**
 * 已加入文档资源的图像及其在页面上的位置（毫米）与变换矩阵
 */
@Data
@Accessors(chain = true)
public class Img {

    private double x;

    private double y;

    private double width;

    private double height;

    private String imageName;

    private ST_ID resID;

    private double[] ctm;

    private Position position;

    /**
     * Sets only the size, name and resource ID. x, y, ctm and position keep their defaults (0, 0,
     * null, null) until they are set.
     */
    public Img(double width, double height, String imageName, ST_ID resID) {
        this.width = width;
        this.height = height;
        this.imageName = imageName;
        this.resID = resID;
    }
}
