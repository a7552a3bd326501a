/*
 * Wraps a java.awt GeneralPath and, when built with a page box, runs each point through
 * PdfPageUtils.rotatePoint and shifts it by the box's lower-left corner before adding it. Segment
 * calls must follow path order starting with moveTo, as GeneralPath throws
 * IllegalPathStateException otherwise. copyPath, getPath and clone hand out copies, whereas
 * setPath adopts the caller's object and fromShape returns its builder's own path. fromShape uses
 * the no-argument constructor, so it copies a shape's segments without changing coordinates.
 */
package com.yh.zenrovo.pdf;

import ch.qos.logback.classic.Logger;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import com.yh.zenrovo.common.log.YHLoggerFactory;

/**
 * pdfbox路径
 * 控制坐标系与OFD坐标系的转换
 * pdfbox的坐标系是从左下角开始的
 * 而OFD的坐标系是左上方开始
 */
public class PathBuilder {
	private static final Logger LOG = YHLoggerFactory.getLogger(PathBuilder.class);

    private GeneralPath path = new GeneralPath();
    
    /**
     * 内容流位置信息：页面尺寸
     * 用于转换坐标系
     */
    private PDRectangle pageBox;
    
    /**
     * 页面元素渲染引擎 - 旋转角
     */
    private int rotation;

	/**
	 * Leaves pageBox null, so transformPoint passes points through unchanged; getCurrentPoint
	 * reads pageBox and needs the two-argument constructor.
	 */
	public PathBuilder() {
	}
	
	/**
	 * 构造函数：使能坐标系转换
	 * @param pageBox	内容流位置信息：页面尺寸
	 * @param rotation 页面元素渲染引擎 - 旋转角
	 */
	public PathBuilder(PDRectangle pageBox, int rotation) {
		this.pageBox = pageBox;
		this.rotation = rotation;
	}

	public void lineTo(float x, float y) {
		float[] point = transformPoint(x, y);
        path.lineTo(point[0], point[1]);
    }

	public void moveTo(float x, float y) {
		float[] point = transformPoint(x, y);
        path.moveTo(point[0], point[1]);
    }
	
	/**
	 * The first point is the control point and the second the end point; both are transformed the
	 * same way.
	 */
	public void quadTo(float x1, float y1, float x2, float y2) {
		float[] point1 = transformPoint(x1, y1);
		float[] point2 = transformPoint(x2, y2);
        path.quadTo(point1[0], point1[1], point2[0], point2[1]);
    }

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		float[] point1 = transformPoint(x1, y1);
		float[] point2 = transformPoint(x2, y2);
		float[] point3 = transformPoint(x3, y3);
        path.curveTo(point1[0], point1[1], point2[0], point2[1], point3[0], point3[1]);
    }
	
	public void closePath() {
        path.closePath();
    }
	
	public void setWindingRule(int rule) {
        path.setWindingRule(rule);
    }
	
	/**
	 * Iterates the live path; a null transform gives the stored coordinates as they are.
	 */
	public PathIterator getPathIterator(AffineTransform affineTransform) {
        return path.getPathIterator(affineTransform);
    }
	
	public void reset() {
        path.reset();
    }
	
	/**
	 * GeneralPath.clone copies the segment data, so changes to the result do not reach this
	 * builder.
	 */
	public GeneralPath copyPath() {
        return (GeneralPath) path.clone();
    }
	
	/**
	 * 转换坐标系
	 * 
	 * @param x x轴
	 * @param y y轴
	 * @return 转换后的坐标
	 */
	private float[] transformPoint(float x, float y) {
		float[] point = new float[]{x ,y};
		if (this.pageBox != null) {
			float[] rotatePoint = PdfPageUtils.rotatePoint(x, y, pageBox.getWidth(), pageBox.getHeight(), this.rotation);
			// x is shifted left and y up by the box corner: if rotatePoint gives (100, 200) for a
			// box with lower-left (10, 20), the stored point is (90, 220).
			float x2 = rotatePoint[0] - pageBox.getLowerLeftX();
			float y2 = rotatePoint[1] + pageBox.getLowerLeftY();
			point = new float[] { x2, y2 };
		}
		return point;
	}
	
	/**
     * 获取转换为OFD坐标系统的当前点
     * 
     * @return ofd坐标系的当前点;未定义时为空
     */
    public Point2D getCurrentPoint(){
        // The y value is flipped against the page height, e.g. y 100 on a box 842 high becomes
        // 742; null is returned when no moveTo has been made.
        Point2D currentPos = copyPath().getCurrentPoint();
        if(currentPos != null){
            currentPos.setLocation(currentPos.getX(),pageBox.getHeight() - currentPos.getY());
            return currentPos;
        }else{
            return null;
        }
    }
	
	
	public static GeneralPath fromShape(Shape shape) {
        PathBuilder builder = new PathBuilder();
        float[] coords = new float[6];
        // A null transform reads the shape's coordinates unchanged.
        PathIterator pi = shape.getPathIterator(null);
        while (!pi.isDone()) {
            int seg = pi.currentSegment(coords);
            switch (seg) {
            case PathIterator.SEG_MOVETO:
                builder.moveTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_LINETO:
                builder.lineTo(coords[0], coords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                builder.quadTo(coords[0], coords[1], coords[2], coords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                builder.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                builder.closePath();
                break;
            default:
            	// Unknown segment types are logged and skipped, and iteration goes on.
            	LOG.error("未知的路径类型: " + seg);
                break;
            }
            pi.next();
        }
        return builder.path;
    }
	
	/**
	 * Returns a copied GeneralPath, not a PathBuilder, so callers must cast to GeneralPath.
	 */
	@Override
    public Object clone() throws CloneNotSupportedException {
        return copyPath();
    }

	public GeneralPath getPath() {
		return copyPath();
	}

	/**
	 * The given object is kept, not copied, so later segment calls also change the caller's path.
	 */
	public void setPath(GeneralPath path) {
		this.path = path;
	}
}
