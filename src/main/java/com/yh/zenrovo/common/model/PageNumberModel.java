/*
 * Carries page-number settings: an x/y offset, a font size and colour, and integers that control
 * where counting begins, which number shows first and the ordering rule. Plain getters and setters
 * expose each field. The equals, hashCode and toString methods are written out in the Lombok
 * style, so two models are equal exactly when all eight fields match.
 */
package com.yh.zenrovo.common.model;

import java.io.Serializable;

public class PageNumberModel implements Serializable{

	/**
	 * 横坐标偏移量
	 */
	private float x;
	
	/**
	 * 纵坐标偏移量
	 */
	private float y;
	
	/**
	 * 字体大小
	 */
	private double fontSize;
	
	/**
	 * 字体颜色
	 */
	private String fontColor;
	
	/**
	 * 页码计数的起始方向
	 */
	private int beginDirection;
	
	/**
	 * 页码从第几页开始计数
	 */
	private int beginPageIndex;
	
	/**
	 * 页码从多少开始显示
	 */
	private int beginShowNumber;
	
	/**
	 * 页码顺序规则
	 */
	private int symmetryRule;
	
	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public double getFontSize() {
		return fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public int getBeginDirection() {
		return beginDirection;
	}

	public int getBeginPageIndex() {
		return beginPageIndex;
	}

	public int getBeginShowNumber() {
		return beginShowNumber;
	}

	public int getSymmetryRule() {
		return symmetryRule;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public void setBeginDirection(int beginDirection) {
		this.beginDirection = beginDirection;
	}

	public void setBeginPageIndex(int beginPageIndex) {
		this.beginPageIndex = beginPageIndex;
	}

	public void setBeginShowNumber(int beginShowNumber) {
		this.beginShowNumber = beginShowNumber;
	}

	public void setSymmetryRule(int symmetryRule) {
		this.symmetryRule = symmetryRule;
	}

	/**
	 * Float and double fields are compared with Float.compare and Double.compare rather than ==,
	 * so NaN equals NaN and 0.0 differs from -0.0, in line with the bit patterns that hashCode
	 * uses.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof PageNumberModel)) return false;
		PageNumberModel other = (PageNumberModel) o;
		// A subclass that overrides canEqual can refuse equality with a plain PageNumberModel,
		// which keeps equals symmetric across the hierarchy.
		if (!other.canEqual(this)) return false;
		if (Float.compare(this.getX(), other.getX()) != 0) return false;
		if (Float.compare(this.getY(), other.getY()) != 0) return false;
		if (Double.compare(this.getFontSize(), other.getFontSize()) != 0) return false;
		final Object thisFontColor = this.getFontColor();
		final Object otherFontColor = other.getFontColor();
		// Null-safe check: two null colours count as equal, but a null colour and a non-null
		// colour do not.
		if (thisFontColor == null ? otherFontColor != null : !thisFontColor.equals(otherFontColor)) return false;
		if (this.getBeginDirection() != other.getBeginDirection()) return false;
		if (this.getBeginPageIndex() != other.getBeginPageIndex()) return false;
		if (this.getBeginShowNumber() != other.getBeginShowNumber()) return false;
		if (this.getSymmetryRule() != other.getSymmetryRule()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof PageNumberModel;
	}

	@Override
	public int hashCode() {
		// Each field is folded in as result * 59 + fieldHash, starting from 1. For example, if
		// only x is folded and x = 0f, the result is 1 * 59 + 0 = 59.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + Float.floatToIntBits(this.getX());
		result = result * PRIME + Float.floatToIntBits(this.getY());
		final long fontSizeBits = Double.doubleToLongBits(this.getFontSize());
		// Folds the 64-bit pattern into an int by XORing its high and low halves, the same way
		// Double.hashCode does.
		result = result * PRIME + (int) (fontSizeBits >>> 32 ^ fontSizeBits);
		final Object fontColor = this.getFontColor();
		// A null colour adds the fixed value 43, so a null colour still shifts the hash.
		result = result * PRIME + (fontColor == null ? 43 : fontColor.hashCode());
		result = result * PRIME + this.getBeginDirection();
		result = result * PRIME + this.getBeginPageIndex();
		result = result * PRIME + this.getBeginShowNumber();
		result = result * PRIME + this.getSymmetryRule();
		return result;
	}

	@Override
	public String toString() {
		// Prints all eight fields in declaration order; a null colour prints as "null".
		return "PageNumberModel(x=" + this.getX() + ", y=" + this.getY() + ", fontSize=" + this.getFontSize() + ", fontColor=" + this.getFontColor() + ", beginDirection=" + this.getBeginDirection() + ", beginPageIndex=" + this.getBeginPageIndex() + ", beginShowNumber=" + this.getBeginShowNumber() + ", symmetryRule=" + this.getSymmetryRule() + ")";
	}

}
