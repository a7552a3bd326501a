/*
 * Joins a list of byte arrays into one buffer and records their sizes as a semicolon-separated
 * "batchlength" value in a caller map. splitByLengths reverses this using that string, and slicing
 * and copying helpers back both directions.
 */
package com.yh.zenrovo.util.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 字节数组工具类
 * 提供字节数组的连接、拆分、切片等操作功能，用于处理二进制数据的拼接和分割
 */
public class ByteArrays {
	private final static Log LOG = LogFactory.getLog(ByteArrays.class);

	/**
	 * 切分byte数组的实现方法，从offset到end的子字节数组，和substring取值范围类似，不包括end。
	 * 
	 * @param src
	 *            源字节数组
	 * @param offset
	 *            偏移量
	 * @param end
	 *            结束位置（不包括）
	 * @return 切分后的字节数组
	 */
	public static byte[] sliceBytes(byte[] src, int offset, int end) {
		byte[] result = null;
		try {
			// An end below offset throws NegativeArraySizeException here. Reading past src is
			// logged and rethrown.
			result = new byte[end - offset];
			{
				int j = 0;
				for (int i = offset; i < end; i++, j++) {
					result[j] = src[i];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			LOG.error("byte[] split occur ArrayIndexOutOfBoundsException", e);
			throw e;
		}
		return result;
	}

	/**
	 * 用;分割写入长度，长度信息和数据是对应的。
	 * 
	 * @param result 待连接的字节数组列表
	 * @param map 写入batchlength长度信息的映射表
	 * @return 连接后的字节数组
	 */
	public static byte[] concatWithLengths(List<byte[]> result, Map<String, Object> map) {
		byte[] bytes = new byte[0];
		String length = "";
		String separator = ";";
		for (byte[] item : result) {
			bytes = concat(bytes, item);
			length += item.length + separator;
		}
		// Arrays of 3 and 5 bytes give "3;5". An empty list leaves length empty, so substring(0,
		// -1) throws.
		String expectedLength = length.substring(0, length.length() - separator.length());
		map.put("batchlength", expectedLength);
		return bytes;
	}

	public static List<byte[]> splitByLengths(String batchlength, byte[] result) {
		List<byte[]> respList = new ArrayList<byte[]>();
		int fromIndex = 0;
		// For "3;5" over 8 bytes, the pieces are bytes [0,3) and [3,8); the lengths must not add
		// up to more than result holds.
		String[] lengths = batchlength.split(";");
		for (String oneLength : lengths) {
			int intLength = Integer.parseInt(oneLength);
			respList.add(subBytes(fromIndex, intLength, result));
			fromIndex += intLength;
		}
		return respList;
	}

	public static byte[] subBytes(int begin, int length, byte[] result) {
		byte[] data = new byte[length];
		// arraycopy throws if begin + length runs past the end of result.
		System.arraycopy(result, begin, data, 0, length);
		return data;
	}

	/**
	 * 连接两个字节数组
	 * 将两个字节数组按顺序连接成一个新的字节数组
	 * 
	 * @param byte1 第一个字节数组
	 * @param byte2 第二个字节数组
	 * @return 连接后的字节数组
	 */
	public static byte[] concat(byte[] byte1, byte[] byte2) {
		// 两个字节数组并到一起
		byte[] result = new byte[byte1.length + byte2.length];

		System.arraycopy(byte1, 0, result, 0, byte1.length);
		System.arraycopy(byte2, 0, result, byte1.length, byte2.length);

		return result;
	}
}
