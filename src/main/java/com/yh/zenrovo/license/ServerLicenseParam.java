/*
 * Carries the license file path and native library directory for server-mode verification, along
 * with the embedded Base64 public key used to decrypt the license file.
 */
package com.yh.zenrovo.license;

public class ServerLicenseParam {

	/**
	 * readKeyMaterial decrypts with this key through YHHelp.rsaDecryptWithPublicKey, and
	 * verifyServerLicense rejects the license if the key is blank.
	 */
	public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRNB4v/ZUKGeUOm5CTqHdudWH5V2aX1bKXwAbFpShE16XvI+TuPey/Lx48UubKsy/UNnd21CJYk0V15QeNwAqV1cu18la1DhsYKpx8ZP2omuAkTAlZYOzAMf2WD1F8ytl/8lc05OdHuMwO3PDTlCREhOCZVRd6jH7JojCfQ2whKQIDAQAB";

	private String licensePath;

	private String libraryPath;

	public String getLicensePath() {
		return licensePath;
	}

	public void setLicensePath(String licensePath) {
		this.licensePath = licensePath;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public void setLibraryPath(String libraryPath) {
		this.libraryPath = libraryPath;
	}
}
