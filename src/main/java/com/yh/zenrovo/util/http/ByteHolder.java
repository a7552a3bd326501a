package com.yh.zenrovo.util.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 字节数据持有者
 * 用于封装字节数据和相关的属性信息，提供数据的存储和访问功能
 * 该类实现了Serializable接口，支持序列化操作
 */
public class ByteHolder implements Serializable {
	
	/**
	 * 序列化版本UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 存储的字节数据
	 */
	private byte[] data = new byte[0];
	
	/**
	 * 属性信息映射表
	 * 用于存储与字节数据相关的键值对属性信息
	 */
	public Map<String, String> attributes = new HashMap<>();

	/**
	 * 获取字节数据
	 * @return 存储的字节数组
	 */
	public byte[] getData() {
		// The array is handed over as is, not copied. It starts empty rather than null, so getData
		// never returns null until setData(null).
		return data;
	}

	/**
	 * 设置字节数据
	 * @param data 要存储的字节数组
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	
}
