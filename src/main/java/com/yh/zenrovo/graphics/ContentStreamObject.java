/*
 * Carries the state needed to draw one graphic item, mixing PDFBox page types with ofdrw OFD
 * types. It stores geometry (outline path, shaded area, clip paths, bounding rectangle), the
 * transform both as an OFD CTM array and as a PDFBox matrix, draw parameters and fill rule, and
 * optionally text positions, a font map or an image. Instances are filled through chained setters
 * and ordered by sortNum.
 */
package com.yh.zenrovo.graphics;

import org.ofdrw.core.basicType.ST_Array;
import org.ofdrw.core.graph.pathObj.Rule;
import org.ofdrw.core.pageDescription.drawParam.CT_DrawParam;
import com.yh.zenrovo.render.Font;
import org.ofdrw.layout.Rectangle;
import com.yh.zenrovo.render.Img;

import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, and chain=true makes each
 * setter return this. For the boolean isCurve the accessors are isCurve() and setCurve(), not
 * isIsCurve().
 */
@Data
@Accessors(chain = true)
public class ContentStreamObject implements Serializable {
    /**
     * 构成图形的轮廓线段序列
     */
    private GeneralPath linePath = new GeneralPath();

    /***
     * 本图形路径所覆盖的区域
     */
    private GeneralPath pathShadingArea;

    /***
     * 本图形所对应的裁剪区
     */
    private List<Path2D> clippingPaths = new ArrayList<>();

    /***
     * 本图形的边界矩形框
     */
    private Rectangle boundary;

    /***
    * 变换矩阵，对应Ctm
    */
    private ST_Array ctm;

    /***
     * 绘制参数
     */
    private CT_DrawParam drawParam;

    /***
     * 是否为曲线
     */
    private boolean isCurve = false;

    /***
     * 填充时，路径的闭合规则
     */
    private Rule rule = Rule.NonZero;

    /**
     * The default of 1.0 means fully opaque until a caller lowers it.
     */
    private double globalAlpha = 1.0d;


    private List<TextPosition> textPositions;

    private List<PDGraphicsState> graphicsStates;

    private Map<String, Font> fontNameToFontMap;

    private Img image;

    // 是否为矩形
    private boolean rectangle;

    /**
     * The page offset and size are stored in doubles for the position and floats for the size.
     */
    private double pageX;
    private double pageY;
    private float pageWidth;
    private float pageHeight;
    private int pageRotation;

    // 变换矩阵
    private Matrix matrix;


    /**
     * Stored as a string separate from the image field, so it can be compared without touching the
     * image itself.
     */
    private String imageMD5;

    // 路径填充的环绕规则
    private int windingRule = -1;


    // 用于对 ContentStreamObject 进行 排序
    private long sortNum;


}
