/*
 * Installs and checks product licenses in two modes. In keystore mode buildLicenseParam feeds the
 * shared manager from LicenseManagerHolder, which uninstalls and then installs the license file
 * bytes; install logs the validity period and returns the content, while installQuietly returns
 * only success or failure. In server mode a native library is loaded, the license file is
 * decrypted with the embedded public key, its fields are checked against the machine code, the
 * version and the validity window, and the native code then generates a key from the raw file.
 * assertLicensed fails whenever RuntimeConfig.enabled has been cleared by a failed install or
 * refresh.
 */
package com.yh.zenrovo.license;

import com.zenrovo.gentemplate.FastConverJNI;
import com.yh.zenrovo.util.RuntimeConfig;
import com.yh.zenrovo.util.YHHelp;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * description： 证书安装与校验
 * </p>
 */
public class LicenseService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseService.class);

	/**
	 * 安装证书，成功返回true，失败返回false
	 *
	 * @param licenseConfig
	 */
	public boolean installQuietly(LicenseConfig licenseConfig) {
		try {
			LicenseParam licenseParam = buildLicenseParam(licenseConfig);
			// The holder keeps the first manager, so the parameters built here take effect only on
			// the first call in the process.
			ProductLicenseManager licenseManager = LicenseManagerHolder.getLicenseManager(licenseParam);
			// Uninstalling first makes every run revalidate the file on disk; if the read or the
			// install then fails, no license remains installed.
			licenseManager.uninstall();

			byte[] fileContent = Files.readAllBytes(Paths.get(licenseConfig.getLicensePath()));
			licenseManager.install(fileContent, new LicenseNotary(licenseManager.getLicenseParam().getKeyStoreParam()));
		} catch (Exception e) {
			// Any failure, including a missing file or an expired or unverifiable license, is
			// reduced to false without logging.
			return false;
		}
		return true;
	}

	/**
	 * 安装证书
	 *
	 * @param licenseConfig
	 * @return 证书内容，失败时为null
	 */
	public synchronized LicenseContent install(LicenseConfig licenseConfig) {
		LicenseContent result = null;
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			LicenseParam licenseParam = buildLicenseParam(licenseConfig);
			ProductLicenseManager licenseManager = LicenseManagerHolder.getLicenseManager(licenseParam);
			licenseManager.uninstall();

			byte[] fileContent = Files.readAllBytes(Paths.get(licenseConfig.getLicensePath()));
			result = licenseManager.install(fileContent, new LicenseNotary(licenseManager.getLicenseParam().getKeyStoreParam()));
			LOGGER.info(MessageFormat.format("证书安装成功，证书有效期：{0} - {1}", format.format(result.getNotBefore()), format.format(result.getNotAfter())));
		} catch (Exception e) {
			// Only failure changes the flag here; success leaves it as it was, and refreshLicense
			// sets it on each run.
			RuntimeConfig.enabled = false;
			LOGGER.error("证书校验失败，请联系产品提供商，提供机器码业务域名或ip以及端口获取最新授权文件！", e);
		}
		return result;

	}

	/**
	 * 校验证书
	 */
	public static void assertLicensed() throws Exception {
		// 校验失败时抛出异常
		if (!RuntimeConfig.enabled) {
			throw new LicenseException(RuntimeConfig.getLicense());
		}
	}

	/**
	 * 构建证书参数
	 *
	 * @param licenseConfig
	 * @return LicenseParam
	 */
	private LicenseParam buildLicenseParam(LicenseConfig licenseConfig) {
		// The license library uses this per-user preferences node for the installed license.
		Preferences preferences = Preferences.userNodeForPackage(LicenseService.class);
		// The store password also serves as the cipher password.
		CipherParam cipherParam = new DefaultCipherParam(licenseConfig.getStorePassword());
		// The key password is null because only the public certificate is read.
		KeyStoreParam keyStoreParam = new PublicCertKeyStoreParam(LicenseService.class, licenseConfig.getResourceName(),
				licenseConfig.getAlias(), licenseConfig.getStorePassword(), null);
		return new DefaultLicenseParam(licenseConfig.getSubject(), preferences, keyStoreParam, cipherParam);
	}

	public String verifyServerLicense(ServerLicenseParam licenseParam) {
		// This message is logged if the library fails to load before a machine code is obtained.
		String result = "library file yh_readerserver load failed!";
		try {
			// 加载本地授权库
			String libPath = licenseParam.getLibraryPath() + "/" + YHHelp.getNativeLibName("yh_readerserver");
			if (new File(libPath).exists()) {
				System.load(libPath);
			} else {
				throw new LicenseException("library file " + libPath + " is not exists!");
			}
			FastConverJNI jni = new FastConverJNI();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String machineCode = jni.getMachineCode();
			// From here on, a failure log shows the machine code, so the user can request a
			// license for this machine.
			result = machineCode;
			String filePath = licenseParam.getLicensePath();
			if (StringUtils.isBlank(filePath) || StringUtils.isBlank(ServerLicenseParam.PUBLIC_KEY)) {
				throw new LicenseException(machineCode);
			}
			Path path = Paths.get(filePath);
			if (!Files.exists(path)) {
				throw new LicenseException(machineCode);
			}
			String encryptBody = readKeyMaterial(filePath, true);
			String endKey = readKeyMaterial(filePath, false);
			// For example, "M1||30||1000||255" yields machine M1, 30 days starting at epoch
			// millisecond 1000, version 255, and the default application name.
			String[] decryptBody = encryptBody.split("\\|\\|"); // 机器码 || 天数 || 开始时间 || 版本 || 授权名称
			// Fewer than four fields, or a machine code that differs from this host's, rejects the
			// license.
			if (decryptBody.length < 4 || !machineCode.equals(decryptBody[0])) {
				throw new LicenseException(machineCode);
			}
			long currentTime = System.currentTimeMillis();
			// Non-numeric fields throw NumberFormatException, which is caught below like any other
			// rejection.
			long beginTime = Long.parseLong(decryptBody[2]);
			int days = Integer.parseInt(decryptBody[1]);// 有效天数
			int version = Integer.parseInt(decryptBody[3]);
			if (255 != version) {// 版本必须为255
				throw new LicenseException(machineCode);
			}
			long endTime = YHHelp.addDays(days, new Date(beginTime)).getTime();// 开始时间加上天数等于结束时间
			// Both ends of the window are inclusive: the license is rejected only before beginTime
			// or after endTime.
			if (currentTime < beginTime || currentTime > endTime) {
				throw new LicenseException(machineCode);
			}
			String appName ="示例公司阅读服务授权" ;
			// An optional fifth field overrides the default authorization name.
			if(decryptBody.length>4){
				appName = decryptBody[4];
			}
			LOGGER.info(MessageFormat.format("证书校验通过，有效期：{0} - {1}", format.format(beginTime), format.format(endTime)));
			// The native call receives the Base64 of the raw license file, not its decrypted text.
			result = jni.generateLicence(appName, endKey);
		} catch (Exception e) {
			LOGGER.error("证书校验失败，请联系产品提供商，提供机器码【{}】获取最新授权文件！", result, e);
			// Every failure returns an empty string, which installLicense stores as
			// RuntimeConfig.appKey.
			result = "";
		}
		return result;
	}

	/**
	 * 读取证书文件：pub为true时用公钥解密为UTF-8文本，否则返回文件内容的Base64编码
	 *
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static String readKeyMaterial(String filePath, boolean pub) throws Exception {
		Path path = Paths.get(filePath);
		if (!Files.exists(path)) {
			throw new LicenseException(RuntimeConfig.getLicense());
		}

		// The decrypted text is the "||"-separated body; the other branch returns the undecrypted
		// bytes for the native key generator.
		if (pub) { // 解密
			byte[] decryptBytes = YHHelp.rsaDecryptWithPublicKey(Files.readAllBytes(path), ServerLicenseParam.PUBLIC_KEY);
			if (decryptBytes.length < 1) {
				throw new LicenseException(RuntimeConfig.getLicense());
			}
			return new String(decryptBytes, StandardCharsets.UTF_8);
		}
		// 原文Base64编码
		return Base64.encodeBase64String(Files.readAllBytes(path));
	}

	/**
	 * 计算类路径中非JDK、非第三方jar文件的摘要
	 * 
	 * @return
	 */
	public static String computeEnvironmentHash() {
		// Combines the MD5 of each application jar on the class path into a single MD5, taking
		// jars in class-path order and skipping files that do not exist; with no matching jars,
		// the result is the MD5 of empty input.
		String home = System.getProperty("java.home");
		String cp = System.getProperty("java.class.path");
		List<String> jarPaths = new ArrayList<>();
		List<String> excludes = Arrays.asList("jackson", "dom4j", "logback", "slf4j", "apache", "github", "fasterxml",
				"google", "log4j", "spring", "netty", "lombok", "commons-", "pdfbox", "fontbox", "tomcat");
		for (String p : cp.split(File.pathSeparator)) {
			String pa = new File(p).getAbsolutePath();
			// Jars under the running JDK's java.home are excluded.
			boolean inJava = pa.startsWith(home);
			boolean isJar = pa.toLowerCase().endsWith(".jar");
			// An exclude word found anywhere in the absolute path, including a directory name,
			// removes the jar.
			boolean exclude = excludes.stream().anyMatch(pa::contains);
			if (isJar && !inJava && !exclude) {
				jarPaths.add(p);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String jar : jarPaths) {
			Path path = Paths.get(jar);
			if (Files.exists(path))
				sb.append(YHHelp.md5HexOfFile(path));
		}
		return YHHelp.md5HexOfBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
