/*
 * Builds a license configuration from the license.* properties, installs it through LicenseService
 * and stores whether installation succeeded in the static RuntimeConfig.enabled flag, where other
 * code can read it after loadLicense has run.
 */
package com.yh.zenrovo.config;

import com.yh.zenrovo.license.LicenseConfig;
import com.yh.zenrovo.license.LicenseService;
import com.yh.zenrovo.util.RuntimeConfig;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

public class LicenseLoader {
  @Value("${license.subject:''}")
  private String subject;
  @Value("${license.publicAlias:''}")
  private String publicAlias;
  @Value("${license.storePass:''}")
  private String storePass;
  @Value("${license.licensePath:''}")
  private String licensePath;

  public void loadLicense() {
    LicenseConfig config = new LicenseConfig();
    config.setSubject(subject);
    config.setAlias(publicAlias);
    config.setStorePassword(storePass);
    // The default is license.lic in the working directory; with user.dir set to /opt/app it is
    // /opt/app/license.lic. A non-blank license.licensePath replaces it.
    config.setLicensePath(System.getProperty("user.dir") + "/license.lic");
    if (StringUtils.isNotBlank(licensePath)) {
      config.setLicensePath(licensePath);
    }
    config.setResourceName("public.key");

    LicenseService licenseService = new LicenseService();
    boolean installed = licenseService.installQuietly(config);
    RuntimeConfig.enabled = installed;
  }

}
