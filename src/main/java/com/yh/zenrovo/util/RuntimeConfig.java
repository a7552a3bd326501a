/*
 * Holds process-wide static settings and supplies a license key computed once by
 * LicenseService.computeEnvironmentHash and reused after that.
 */
package com.yh.zenrovo.util;

import com.yh.zenrovo.license.LicenseService;

/**
 * OFD工具的运行时配置类
 * 
 * @see com.yh.zenrovo.license.LicenseService
 */
public class RuntimeConfig {
	
	/** 缓存的许可证密钥，避免重复计算 */
	private static String cachedLicense = null;

	public static String appKey = null;
	
	public static boolean verbose = false;
	
	public static int maxRetries = 1;
	
	public static boolean enabled = true;

	/**
	 * 获取许可证密钥
	 * 
	 * <p>首先检查缓存，若未缓存则通过 LicenseService 计算并缓存</p>
	 * 
	 * @return 许可证密钥
	 */
	public static String getLicense() {
		// A null hash is never treated as cached, so it is computed again on the next call.
		if(null != cachedLicense) {
			return cachedLicense;
		}
		cachedLicense = LicenseService.computeEnvironmentHash();
		return cachedLicense;
	}
}
