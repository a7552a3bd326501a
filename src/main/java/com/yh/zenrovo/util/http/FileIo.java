/*
 * Reads a whole local file into a byte array and overwrites a file with a byte array. A read
 * failure becomes a bare Exception; a write failure is ignored.
 */
package com.yh.zenrovo.util.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileIo {
	/**
	 * 读取本地文件流
	 * 
	 * @param path 文件路径
	 * @return 文件内容
	 * @throws Exception 文件不存在或读取失败
	 */
	public static byte[] readFileBytes(String path) throws Exception {
		File file = new File(path);
		if (!file.exists()) {
			// A missing path throws an Exception with no message or cause.
			throw new Exception();
		}
		// The buffer is sized from the file length taken at this point, cast to int.
		int fileLen = (int) file.length();
		FileInputStream fis = null;
		byte[] buf = null;
		try {
			fis = new FileInputStream(path);
			buf = new byte[fileLen];
			fis.read(buf);
		} catch (FileNotFoundException e) {
			throw new Exception();
		} catch (IOException e) {
			throw new Exception();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e1) {

			}
		}
		return buf;
	}

	/**
	 * 写入本地文件，写入失败时静默忽略
	 * 
	 * @param path 文件路径
	 * @param value 写入的内容
	 * @throws Exception
	 */
	public static void writeFileBytes(String path, byte[] value)
			throws Exception {
		FileOutputStream fos = null;
		// Opening with append false truncates any existing content. Open and write failures are
		// swallowed, so the caller cannot tell whether anything was written.
		try {
			fos = new FileOutputStream(path, false);
			fos.write(value);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (null != fos) {
					fos.close();
				}
			} catch (IOException e) {

			}
		}
	}
}
