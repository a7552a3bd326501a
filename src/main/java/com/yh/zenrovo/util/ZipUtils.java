/*
 * Helpers for ZIP archives on disk and in memory: extract to a folder with a path check, read one
 * entry or all entries, rewrite entries inside a byte array, and add or replace entries in an
 * archive file. In-memory updates copy every entry into a fresh ZipOutputStream and substitute the
 * given data by exact entry name. saveToZip works in two sequential phases on the same file: first
 * through a zip FileSystem, then through zip4j.
 */
package com.yh.zenrovo.util;

import com.yh.zenrovo.model.cache.MemoryData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.lang3.StringUtils;

public class ZipUtils {

	/**
	 * 条目解压后的路径须在解压目录之内
	 */
	private static void checkEntryPath(String outputFolder, File f) throws IOException {
		// Canonicalising both sides resolves ".." and symlinks, so an entry "../x" under /out
		// becomes /x and fails. Path.startsWith compares whole name elements, so /out2 is not
		// treated as inside /out.
		if (!f.getCanonicalFile().toPath().startsWith(new File(outputFolder).getCanonicalFile().toPath())) {
			throw new IOException("不合法的路径：" + f);
		}
	}

	/**
	 * Any failure, including a rejected entry path, is rethrown as a RuntimeException. Files
	 * extracted before the failure stay on disk.
	 */
	public static void unzip(String zipPath, String outputFolder) throws RuntimeException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<?> enu = zipFile.entries();
			while (enu.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) enu.nextElement();
				if (zipEntry.isDirectory()) {
					String name = zipEntry.getName();
					// Directory entry names end in "/", which is dropped here, e.g. "Doc_0/"
					// becomes outputFolder/Doc_0.
					name = name.substring(0, name.length() - 1);
					File f = new File(outputFolder + "/" + name);
					checkEntryPath(outputFolder, f);
					f.mkdirs();
				} else {
					File f = new File(outputFolder + "/" + zipEntry.getName());
					checkEntryPath(outputFolder, f);
					// Parents are created because a file entry can appear before its directory
					// entry, or with no directory entry at all.
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					f.createNewFile();
					InputStream is = zipFile.getInputStream(zipEntry);
					FileOutputStream fos = new FileOutputStream(f);
					byte[] buf = new byte[1024 * 1024];
					int length = 0;
					while ((length = is.read(buf)) != -1) {
						fos.write(buf, 0, length);
					}
					fos.close();
					is.close();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("unzip error from ZipUtils", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories. Failures are
	 * ignored, and a missing path does nothing.
	 */
	public static void deleteRecursively(String dir) {
		File file = new File(dir);
		if (file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				String tmpDir = dir + "/" + children[i];
				deleteRecursively(tmpDir);
			}
		}
		file.delete();
	}

	/**
	 * Creates missing parent directories, then truncates any existing file before writing.
	 */
	public static void writeFile(String filePath, byte[] fileBytes) throws Exception {
		File file = new File(filePath);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		OutputStream os = new FileOutputStream(file);
		os.write(fileBytes);
		os.close();
	}

	/**
	 * Returns null for blank arguments, for a missing entry and for an empty entry, since the last
	 * two leave the buffer empty.
	 */
	public static byte[] readEntryBytes(String filePath, String entryFilePath) throws Exception {
		if (StringUtils.isBlank(filePath) || StringUtils.isBlank(entryFilePath)) {
			return null;
		}
		byte[] data = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeEntryTo(filePath, entryFilePath, baos);
		data = baos.toByteArray();
		IoUtils.closeQuietly(baos);
		return data.length < 1 ? null : data;
	}
	
	/**
	 * Opens the archive with the default UTF-8 name decoding, unlike writeEntryTo. Any error, such
	 * as a missing file, is printed and reported as false.
	 */
	public static boolean hasEntry(String filePath, String entryFilePath) throws Exception {
		try (ZipFile zipFile = new ZipFile(filePath);) {
			ZipEntry entry = zipFile.getEntry(entryFilePath);
			return (null != entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}

	/**
	 * Copies one entry into the caller's stream without closing it. Blank arguments or a missing
	 * entry write nothing.
	 */
	public static void writeEntryTo(String filePath, String entryFilePath, OutputStream os) throws Exception {
		if (StringUtils.isBlank(filePath) || StringUtils.isBlank(entryFilePath)) {
			return;
		}
		Charset charset = StandardCharsets.UTF_8;
		// entry names with Chinese characters are read as GBK
		Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
		Matcher m = p.matcher(entryFilePath);
		// One CJK ideograph in the requested name makes the whole archive's entry names decode as
		// GBK instead of UTF-8.
		if (m.find()) {
			charset = Charset.forName("GBK");
		}
		try (ZipFile zipFile = new ZipFile(filePath, charset);) {

			ZipEntry entry = zipFile.getEntry(entryFilePath);
			if (null == entry) {
				return;
			}
			try (InputStream is = zipFile.getInputStream(entry);) {
				byte[] buf = new byte[1024 * 512];
				int c;
				while ((c = is.read(buf)) != -1) {
					os.write(buf, 0, c);
					os.flush();
				}
			}
		}
	}

	/**
	 * Reads every entry of an in-memory archive into a map keyed by entry name. A later entry with
	 * the same name replaces an earlier one.
	 */
	public static Map<String, byte[]> readZipEntries(byte[] zipBytes) throws IOException {
		Map<String, byte[]> resources = new HashMap<String, byte[]>();
		try (ByteArrayInputStream bais = new ByteArrayInputStream(zipBytes);
				ZipInputStream zipis = new ZipInputStream(bais);) {
			ZipEntry zipEntry = null;
			while ((zipEntry = zipis.getNextEntry()) != null) {
				String fileName = zipEntry.getName();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while (true) {
					byte[] byteArr = new byte[1024];
					int len = zipis.read(byteArr);
					if (len == -1) {
						baos.close();
						break;
					}
					baos.write(byteArr, 0, len);
					// After each chunk the map gets a fresh copy of the buffer, so the last put
					// holds the whole entry. An empty or directory entry never reaches this line
					// and is absent from the map.
					resources.put(fileName, baos.toByteArray());
				}
			}
		} catch (Exception e) {

			throw e;
		}
		return resources;
	}

	/**
	 * Encodes the text as UTF-8 and passes it to updateEntry.
	 */
	public static byte[] updateEntryText(byte[] zipData, String fileName, String sourceData) throws Exception {
		return updateEntry(zipData, fileName, sourceData.getBytes("UTF-8"));
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		int length = 0;
		byte[] buffer = new byte[1024 * 1024];
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}

	/**
	 * Rebuilds the archive in memory, copying each entry's bytes into a new entry with only the
	 * same name, so other entry fields are not carried over.
	 */
	public static byte[] updateEntry(byte[] zipData, String fileName, byte[] sourceData) throws Exception {
		ZipOutputStream zos = null;

		ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(zipData));
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			zos = new ZipOutputStream(bao);
			ZipEntry zipEntry = null;
			boolean found = false;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				if(zipEntry.getName().equals(fileName)) {
					// Null or empty data drops the matching entry, because nothing is opened or
					// written for it.
					if(null != sourceData && sourceData.length > 0) {
						zos.putNextEntry(new ZipEntry(zipEntry.getName()));
						zos.write(sourceData, 0, sourceData.length);
					}
					found = true;
				}else {
					zos.putNextEntry(new ZipEntry(zipEntry.getName()));
					int len = -1;
					byte[] buf = new byte[1024];
					while ((len = zipInput.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				}
				zos.closeEntry();
			}
			// A name that is not in the archive is appended as the last entry, e.g. a new
			// "Doc_0/Res.xml" is added after all existing ones.
			if(!found && null != sourceData && sourceData.length > 0) {
				zos.putNextEntry(new ZipEntry(fileName));
				zos.write(sourceData, 0, sourceData.length);
				zos.closeEntry();
			}
			zipInput.close();

		} catch (Exception e) {
			throw new RuntimeException("zip error from ZipUtils", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bao.toByteArray();

	}

	/**
	 * Performs the same rebuild as updateEntry for several UTF-8 texts. The caller's map is
	 * changed: matched names are removed, so on return it holds only the names that were appended
	 * as new entries.
	 */
	public static byte[] updateEntries(byte[] zipData,Map<String, String> sourceDataMap) throws Exception {
		ZipOutputStream zos = null;
		ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(zipData));
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			zos = new ZipOutputStream(bao);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
					// The entry is opened before the lookup, so a replaced entry keeps its
					// position in the archive.
					zos.putNextEntry(new ZipEntry(zipEntry.getName()));
					String data = sourceDataMap.get(zipEntry.getName());
					if(null != data) {
						
						// An empty string still writes an entry, which is left empty; updateEntry
						// drops the entry for empty data.
						byte[] sourceData = data.getBytes("UTF-8");
						zos.write(sourceData, 0, sourceData.length);
						sourceDataMap.remove(zipEntry.getName());
					}else {
						int len = -1;
						byte[] buf = new byte[1024];
						while ((len = zipInput.read(buf)) != -1) {
							zos.write(buf, 0, len);
						}
					}
				zos.closeEntry();
			}
			for(Map.Entry<String, String> entry:sourceDataMap.entrySet()) {
				String fileName = entry.getKey();
				byte[] sourceData = entry.getValue().getBytes("UTF-8");
				zos.putNextEntry(new ZipEntry(fileName));
				zos.write(sourceData, 0, sourceData.length);
				zos.closeEntry();
			}
			zipInput.close();

		} catch (Exception e) {
			throw new RuntimeException("zip error from ZipUtils", e);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bao.toByteArray();

	}

	/**
	 * Writes three entries, 0.txt to 2.txt, each holding the single byte 'b', to a fixed path.
	 */
	public static void createTestZip() {
		ZipOutputStream fos = null;
		try {
			fos = new ZipOutputStream(new FileOutputStream(new File("d:/testtest.zip")));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		for (int i = 0; i < 3; i++) {
			ZipEntry ze = new ZipEntry(i + ".txt");
			try {
				fos.putNextEntry(ze);
				fos.write('b');
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "create" option lets the zip FileSystem create the archive if it does not exist.
	 */
	public static void saveToZip(String zipFileName, Map<String, MemoryData> dataMap) throws Exception {
		Map<String, String> env = new HashMap<>();
		env.put("create", "true");
		Path path = Paths.get(zipFileName);
		URI uri = URI.create("jar:" + path.toUri());
		Map<String, MemoryData> toZipEntrys = new HashMap<>();
		try (FileSystem fs = FileSystems.newFileSystem(uri, env);) {
			for (Map.Entry<String, MemoryData> entry : dataMap.entrySet()) {
				MemoryData memorydata = entry.getValue();
				String filePath = entry.getKey();
				byte[] data = memorydata.getData();
				MemoryData.DataType dataType = memorydata.getDataType();
				// Existing TEXT entries are rewritten through the FileSystem, which writes the
				// archive back when it closes. New entries and non-text data are queued for zip4j.
				if (MemoryData.DataType.TEXT.equals(dataType) && hasEntry(zipFileName, filePath)) {
					Writer writer = Files.newBufferedWriter(fs.getPath(filePath), StandardCharsets.UTF_8,
							StandardOpenOption.CREATE);
					writer.write(new String(data, StandardCharsets.UTF_8));
					writer.close();
				} else {
					toZipEntrys.put(filePath, memorydata);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// zip4j runs only after the FileSystem has closed, so it works on an archive that already
		// holds the rewritten text.
		if (toZipEntrys.size() > 0) {
			try (net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipFileName);) {
				ZipParameters zipParameters = new ZipParameters();
				zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
				zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
				for (Map.Entry<String, MemoryData> entry : toZipEntrys.entrySet()) {

					if (hasEntry(zipFileName, entry.getKey())) {
						zipFile.removeFile(entry.getKey());
					}
					// One ZipParameters instance is reused; only the entry name changes for each
					// item.
					zipParameters.setFileNameInZip(entry.getKey());
					ByteArrayInputStream input = new ByteArrayInputStream(entry.getValue().getData());
					zipFile.addStream(input, zipParameters);
					IoUtils.closeQuietly(input);
				}
			} catch (Exception e) {
				// Errors in this phase are printed and not rethrown, unlike errors in the
				// FileSystem phase.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one file from disk under the given entry name, using DEFLATE at NORMAL level.
	 */
	public static void addFileToZip(String zipPath, String entryPath, String sourceFilePath) throws Exception {
		net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipPath);
		ZipParameters zipParameters = new ZipParameters();
		zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
		zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
		zipParameters.setFileNameInZip(entryPath);
		File addFile = new File(sourceFilePath);
		zipFile.addFile(addFile, zipParameters);
		zipFile.close();
	}
}
