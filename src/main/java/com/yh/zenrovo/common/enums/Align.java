/*
 * Maps a string to an alignment constant by case-insensitive name; a null or unmatched string
 * yields ABSOLUTE.
 */
package com.yh.zenrovo.common.enums;

public enum Align {
	LEFT, RIGHT, CENTER, MIDDLE, TOP, BOTTOM, ABSOLUTE;

	public static Align getInstance(String align) {
		for (Align instance : Align.values()) {
			if (instance.name().equalsIgnoreCase(align)) {
				return instance;
			}
		}
		return ABSOLUTE;
	}
}
