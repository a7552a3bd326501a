/*
 * Converts an AWT shape into OFD abbreviated path data whose coordinates are in millimetres
 * relative to the shape's bounding box. Each segment from the shape's path iterator is shifted and
 * scaled by toLocalCoords, then appended to an AbbreviatedData with the matching command; a shape
 * that records no commands yields null instead of empty data.
 */
package com.yh.zenrovo.pdf;

import org.ofdrw.core.graph.pathObj.AbbreviatedData;
import com.yh.zenrovo.ofd.util.UnitConverter;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * PDF路径转换
 */
public class PathConverter
{
    /**
     * Curves are kept as Bézier segments because the iterator is requested without flattening.
     */
    public static AbbreviatedData toAbbreviatedData(Shape shape) 
    {
    	// The minimum x and y of the bounds become the origin: a point at (110, 220) pt in a shape
    	// whose bounds start at (100, 200) becomes (10, 20) pt before conversion to millimetres.
    	Rectangle2D bounds = shape.getBounds2D();
    	
        AbbreviatedData data = new AbbreviatedData();
    	
        PathIterator iterator = shape.getPathIterator(null);
        // Six slots fit the largest segment, a cubic; shorter segments leave stale values in
        // unused slots, which are converted but ignored by the switch.
        double[] coords = new double[6];
        while (!iterator.isDone()) {
            int seg = iterator.currentSegment(coords);
            float[] localCoords = toLocalCoords(coords, bounds);	// 将绝对坐标转换成OFD相对坐标
            switch (seg) {
            case PathIterator.SEG_MOVETO:
                trace(String.format("moveTo(%f, %f)%n", localCoords[0], localCoords[1]));
                data.moveTo(localCoords[0], localCoords[1]);
                break;
            case PathIterator.SEG_LINETO:
                trace(String.format("lineTo(%f, %f)", localCoords[0], localCoords[1]));
                data.lineTo(localCoords[0], localCoords[1]);
                break;
            case PathIterator.SEG_QUADTO:
                trace(String.format("quadraticBezier(%f, %f, %f, %f)%n", localCoords[0], localCoords[1], localCoords[2], localCoords[3]));
                data.quadraticBezier(localCoords[0], localCoords[1], localCoords[2], localCoords[3]);
                break;
            case PathIterator.SEG_CUBICTO:
                trace(String.format("cubicBezier(%f, %f, %f, %f, %f, %f)%n",
                		localCoords[0], localCoords[1], localCoords[2], localCoords[3], localCoords[4], localCoords[5]));
                data.cubicBezier(localCoords[0], localCoords[1], localCoords[2], localCoords[3], localCoords[4], localCoords[5]);
                break;
            case PathIterator.SEG_CLOSE:
                trace("close()");
                data.close();
                break;
            default:
                // Unknown segment types are reported on standard error and skipped.
                System.err.println("未知的路径类型: " + seg);
            }
            iterator.next();
        }
        // 路径无内容时返回null
        if (data.getRawOptVal() == null || data.getRawOptVal().isEmpty()) {
			// Callers receive null, not an empty path, when nothing was recorded.
			return null;
		}
        return data;
    }
    
    private static void trace(String msg) {
	}

    /**
     * 将绝对坐标转换成本地坐标
     * 
     * @param coords 绝对坐标
     * @param bounds 矩形边界
     * @return 本地坐标系转换后的坐标
     */
	private static float[] toLocalCoords(double[] coords, Rectangle2D bounds) {
		float[] ret = new float[6];
		// Indexes 0, 2 and 4 hold x values and are shifted by the bounds' x; indexes 1, 3 and 5
		// hold y values and are shifted by the bounds' y.
		for (int i = 0; i < coords.length; i++) {
            if ((i + 1) % 2 == 1) {
                ret[i] = UnitConverter.pointsToMm((float) (coords[i] - bounds.getX()));
            }else {
                ret[i] = UnitConverter.pointsToMm((float) (coords[i] - bounds.getY()));
            }
        }
		return ret;
	}
}
