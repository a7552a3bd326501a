/*
 * Extends the TrueLicense LicenseManager, built from a LicenseParam. It overrides install only to
 * declare it synchronized on this manager and delegates unchanged to the parent.
 */
package com.yh.zenrovo.license;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;

/**
 * 产品证书管理器
 */
public class ProductLicenseManager extends LicenseManager {

    public ProductLicenseManager(LicenseParam param) {
        super(param);
    }

    /**
     * 安装证书内容
     */
    @Override
    public synchronized LicenseContent install(byte[] key, LicenseNotary notary) throws Exception {
        return super.install(key, notary);
    }
}
