/*
 * Lazily creates a single ProductLicenseManager per class loader with double-checked locking. Only
 * the parameter from the first call is used; later calls return the same manager and ignore their
 * argument.
 */
package com.yh.zenrovo.license;

import de.schlichtherle.license.LicenseParam;

/**
 * 以双重检查锁定方式获取单例证书管理器
 */
public class LicenseManagerHolder {
    /**
     * volatile ensures that threads reading outside the lock see a fully constructed manager.
     */
    private volatile static ProductLicenseManager LICENSE_MANAGER = null;

    public static ProductLicenseManager getLicenseManager(LicenseParam param) {
        if (LICENSE_MANAGER == null) {
            synchronized (LicenseManagerHolder.class) {
                if (LICENSE_MANAGER == null) {
                    LICENSE_MANAGER = new ProductLicenseManager(param);
                }
            }
        }
        return LICENSE_MANAGER;
    }
}
