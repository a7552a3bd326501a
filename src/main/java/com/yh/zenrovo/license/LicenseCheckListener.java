/*
 * On each Spring context refresh this listener installs the product license once per process,
 * using the shared RuntimeConfig.verbose flag as a once-only guard, and then schedules two
 * recurring jobs on the injected ThreadPoolTaskScheduler. The install path depends on
 * verifyMethod: "SERVER" runs native-library verification and stores its result in
 * RuntimeConfig.appKey, while any other value installs the keystore-signed license file and reads
 * appKey and maxRetries from its extra payload. Every ten minutes one job deletes temp-directory
 * entries that are not cached OFD file ids, and another reinstalls the license file quietly and
 * writes the outcome to RuntimeConfig.enabled. Both jobs are scheduled only after the guard
 * passes, so later refreshes do not add duplicate jobs.
 */
package com.yh.zenrovo.license;

import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.model.cache.OFDCache;
import com.yh.zenrovo.util.EHcacheUtil;
import com.yh.zenrovo.util.RuntimeConfig;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * <p>
 * description:
 * 证书安装类，监听器初始化调用 的时候会安装证书，定时启动删除ofd文件生成的临时文件夹，定时体检证书是否有效
 * </p>
 */
@Component("yhLicenseCheckListener")
public class LicenseCheckListener implements ApplicationListener<ContextRefreshedEvent> {

	private static Logger LOGGER = LogManager.getLogger(LicenseCheckListener.class);

	/**
	 * 证书subject
	 */
	private String subject = "yhtech-zenrovo";

	/**
	 * 公钥别名
	 */
	private String alias = "publicCert";

	/**
	 * 访问公钥库的密码
	 */
	private String storePassword = "<KEYSTORE_PASSWORD>";

	/**
	 * A non-blank value replaces the license.lic path under user.dir in both installLicense and
	 * refreshLicense, and it is also the license file for the SERVER path.
	 */
	@Value("${license.licensePath:''}")
	private String licensePath;

	/**
	 * Only "SERVER", in any letter case, selects native verification; an empty or any other value
	 * uses the keystore license file.
	 */
	@Value("${license.verifyMethod:}")
	private String verifyMethod;

	/**
	 * Used only by the SERVER path, as the directory that holds the native library.
	 */
	@Value("${license.libraryPath:''}")
	private String libraryPath;

	@Autowired
	private ThreadPoolTaskScheduler taskScheduler;

	private String pendingState;

	/**
	 * 安装证书
	 */
	public void installLicense(ContextRefreshedEvent contextRefreshedEvent) {
		if (null != contextRefreshedEvent.getApplicationContext().getParent() && RuntimeConfig.verbose) {
			return;
		}
		// The flag is set just below before any install work, so every later refresh, including
		// one from a child context, returns here even if the first install failed.
		if (RuntimeConfig.verbose) { // 防止多容器多次进入
			return;
		}
		LOGGER.info("========== 正在安装产品证书   ==========");
		RuntimeConfig.verbose = true; // 防止多容器多次进入

		if ("SERVER".equalsIgnoreCase(verifyMethod)) {
			LicenseService licenseService = new LicenseService();
			ServerLicenseParam serverLicenseParam = new ServerLicenseParam();
			serverLicenseParam.setLicensePath(licensePath);
			serverLicenseParam.setLibraryPath(libraryPath);
			// Receives the key generated by the native library, or an empty string when
			// verification fails.
			RuntimeConfig.appKey = licenseService.verifyServerLicense(serverLicenseParam);
		} else {
			// 证书安装
			LicenseConfig licenseConfig = new LicenseConfig();
			licenseConfig.setSubject(subject);
			licenseConfig.setAlias(alias);
			licenseConfig.setStorePassword(storePassword);
			// The default path is resolved against the working directory; for example, starting in
			// /opt/app gives /opt/app/license.lic.
			licenseConfig.setLicensePath(System.getProperty("user.dir") + "/license.lic");
			if (StringUtils.isNotBlank(licensePath)) {
				licenseConfig.setLicensePath(licensePath);
			}
			licenseConfig.setResourceName("public.key");
			// Returns null on failure, after setting RuntimeConfig.enabled to false.
			LicenseContent licenseContent = new LicenseService().install(licenseConfig);
			// When the content or its extra payload is null, appKey and maxRetries keep their
			// previous values.
			if (null != licenseContent && null != licenseContent.getExtra()) {
				LicenseCheckModel licenseCheckModel = (LicenseCheckModel) licenseContent.getExtra();
				RuntimeConfig.appKey = licenseCheckModel.getFk();
				if (null != licenseCheckModel.getOpenLimit()) {
					RuntimeConfig.maxRetries = licenseCheckModel.getOpenLimit();
				}
			}
		}
		LOGGER.info("========== 产品证书安装结束 ==========");
		// 定时删除生成的ofd文件解压后的临时文件
		taskScheduler.schedule(this::removeStaleFiles, new CronTrigger("0 0/10 * * * ?"));
		taskScheduler.schedule(this::refreshLicense, new CronTrigger("0 0/10 * * * ?"));

	}

	/**
	 * Each direct child's last path segment is used as an OFD file id; entries whose id is still
	 * in the cache are skipped, and all others are deleted.
	 */
	public void removeStaleFiles() {
		File temp = new File(AppConstants.TEMP_PATH);
		if (temp.exists() && temp.isDirectory()) {
			for (File f : temp.listFiles()) {
				String tmpUUID = f.getAbsolutePath()
						.substring(f.getAbsolutePath().lastIndexOf(File.separator) + 1);
				if (null != EHcacheUtil.getInstance().get(OFDCache.getOFDFileIDKey(tmpUUID))) {
					continue;
				}
				// A failure is printed and the loop moves on, so one locked entry does not stop
				// the cleanup of the others.
				try {
					deleteRecursively(f);
				} catch (Exception e) {
					System.out.println("文件【" + f.getName() + "】删除异常");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the same keystore configuration as installLicense, whatever verifyMethod is, and
	 * stores success or failure in RuntimeConfig.enabled, which assertLicensed reads.
	 */
	public void refreshLicense() {
		LicenseConfig licenseConfig = new LicenseConfig();
		licenseConfig.setSubject(subject);
		licenseConfig.setAlias(alias);
		licenseConfig.setStorePassword(storePassword);
		licenseConfig.setLicensePath(System.getProperty("user.dir") + "/license.lic");
		if (StringUtils.isNotBlank(licensePath)) {
			licenseConfig.setLicensePath(licensePath);
		}
		licenseConfig.setResourceName("public.key");
		RuntimeConfig.enabled = new LicenseService().installQuietly(licenseConfig);
	}

	/**
	 * 递归删除临时文件
	 *
	 * @param file
	 *          待删除的目录
	 * @throws Exception
	 */
	private void deleteRecursively(File file) throws Exception {
		// Directories whose names start with INDEX_PREFIX are not descended into. Deleting such a
		// directory while it is non-empty makes Files.deleteIfExists throw, and the exception
		// propagates up, ending this entry's deletion for the current run.
		if (file.exists() && file.isDirectory() && !file.getName().startsWith(AppConstants.INDEX_PREFIX)) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}
		Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		installLicense(event);
	}
}
