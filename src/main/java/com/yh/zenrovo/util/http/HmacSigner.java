package com.yh.zenrovo.util.http;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC签名工具类，用于生成和验证HMAC-SHA1签名。
 */
public class HmacSigner {

	/** HMAC算法类型。 */
	public static final String HMAC_ALGORITHM = "HmacSHA1";

	/**
	 * 使用提供的密钥对数据进行HMAC-SHA1签名。
	 * 
	 * @param input 输入数据
	 * @param macKey HMAC密钥
	 * @return 签名的十六进制字符串，失败时返回null
	 */
	private static String hmacSha1Hex(byte[] input, byte[] macKey) {
		String macValue = null;

		try {
			SecretKeySpec signingKey = new SecretKeySpec(macKey, HMAC_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_ALGORITHM);
			mac.init(signingKey);
			byte[] bytes = mac.doFinal(input);
			macValue = toHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return macValue;
	}
	
	/**
	 * 验证HMAC签名是否匹配。
	 * 
	 * @param input 原始输入数据
	 * @param macKey HMAC密钥
	 * @param macValue 待验证的签名值
	 * @return true如果签名匹配，false否则
	 */
	public static boolean verifySignature(byte[] input, byte[] macKey, String macValue) {

		String expectedValue = hmacSha1Hex(input, macKey);

		// expectedValue is null when the algorithm or key is rejected, and equals then throws
		// NullPointerException.
		return expectedValue.equals(macValue);
	}

	/**
	 * 将字节数组转换为十六进制字符串（大写）。
	 * 
	 * @param bytes 待转换的字节数组
	 * @return 十六进制字符串
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; bytes != null && i < bytes.length; i++) {
			// Masking with 0xFF maps a negative byte into 0-255, and the padding keeps two digits
			// per byte: 0x0A gives "0A", not "A".
			String hexString = Integer.toHexString(bytes[i] & 0xFF);
			if (hexString.length() == 1) {
				builder.append('0');
			}
			builder.append(hexString);
		}

		return builder.toString().toUpperCase();
	}

	/**
	 * 计算字节数组的MD5哈希值（十六进制格式）。
	 * 
	 * @param bytes 输入字节数组
	 * @return MD5哈希值的十六进制字符串，输入为空时返回null
	 */
	private static String md5Hex(byte[] bytes) {
		if (bytes == null || bytes.length <= 0) {
			return null;
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return toHex(md.digest(bytes));
	}

	/**
	 * 构建请求签名。
	 * 
	 * <p>签名算法说明：</p>
	 * <ol>
	 *   <li>提取所有以af-开头的header参数（不区分大小写）</li>
	 *   <li>将body的原始字节数据进行md5求摘要值，作为body参数放入</li>
	 *   <li>按key=value格式用&分隔，按key的ASCⅡ递增顺序排列</li>
	 *   <li>以密钥为密钥，用HmacSHA1算法生成签名</li>
	 * </ol>
	 * 
	 * @param headers 请求头参数
	 * @param body 请求体字节数组
	 * @param appKey 应用密钥
	 * @return 生成的签名字符串
	 */
	public static String buildSignature(Map<String, String> headers, byte[] body, String appKey) {

		// 将headers和body中的数据全部转换成byte数组，按照key的 ASCII 递增进行排列，然后使用appkey 作为key，采用SHA1生成签名。

		/*
		 * 处理 headers。
		 */
		Set<String> fieldName = new TreeSet<String>();
		// The TreeSet sorts names by String order, which is ASCII order for ASCII names. Header
		// names keep their case, so "AF-X" sorts before "af-x". Both sides must send the same
		// case.
		Map<String, String> elements = new HashMap<String, String>();

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (entry.getKey().toLowerCase().startsWith("af-")) {
					fieldName.add(entry.getKey());
					elements.put(entry.getKey(), entry.getValue());
				}
			}
		}

		/*
		 * 处理  body。
		 */
		if (body != null && body.length > 0) {
			fieldName.add("body");
			// The body digest is lowercased, while the final HMAC comes out of toHex in uppercase.
			elements.put("body", md5Hex(body).toLowerCase());
		}

		/*
		 * 按 key=value1&key=value2&key=value3 的形式进行拼装。
		 */
		boolean first = true;
		// For headers af-b=2 and af-a=1 plus a body, the signed string is
		// "af-a=1&af-b=2&body=<md5>". With no af- headers and no body it is empty.
		StringBuilder builder = new StringBuilder();
		for (String name : fieldName) {
			if (first) {
				builder.append(name).append("=").append(elements.get(name));
				first = false;
			} else {
				builder.append("&").append(name).append("=").append(elements.get(name));
			}
		}


		/*
		 * 最后用 HMAC-SHA1 签名。
		 */
		return hmacSha1Hex(builder.toString().getBytes(), appKey.getBytes());
	}
	
	/**
	 * 验证请求签名是否正确。
	 * 
	 * @param headers 请求头参数
	 * @param body 请求体字节数组
	 * @param appKey 应用密钥
	 * @param hmac 待验证的签名值
	 * @return true如果签名正确，false否则
	 */
	public static boolean verifyRequestSignature(Map<String, String> headers, byte[] body, String appKey, String hmac) {
		String expectedHmac = buildSignature(headers, body, appKey);
		return expectedHmac.equals(hmac);
	}
}
