/*
 * Extracts the image subtype from a data URI, e.g. "png" from "data:image/png;base64,...", or
 * returns null otherwise.
 */
package com.yh.zenrovo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUriUtils {
    public static String getImageSuffix(String dataUri) {
		if (dataUri.startsWith("data:")) {
			Matcher m = Pattern.compile("data:(image\\/[^;]+);").matcher(dataUri);
			if (m.find()) {
				String mime = m.group(1);
				return mime.split("/")[1];
			}
		}
		return null;
	}
}
