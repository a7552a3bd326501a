/*
 * Validates a license file against this machine and a requested product feature, and records
 * success in a static flag that assertLicensed checks. checkLicense computes and caches a
 * classpath fingerprint, RSA-decrypts path/config/license.lic with the embedded public key and
 * splits it on "||". It then checks the machine field, the feature bitmask and the validity window
 * in that order. Each failure throws LicenseException carrying the fingerprint.
 */
package com.yh.zenrovo.common.license;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.util.StringUtils2;
import com.yh.zenrovo.util.YHHelp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public class LicenseVerifier {
    /**
     * Cached by the first checkLicense call and shared by every caller.
     */
    public static String machineFingerprint = null;
    // 使用RSA公钥对文件进行解密
    private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRNB4v/ZUKGeUOm5CTqHdudWH5V2aX1bKXwAbFpShE16XvI+TuPey/Lx48UubKsy/UNnd21CJYk0V15QeNwAqV1cu18la1DhsYKpx8ZP2omuAkTAlZYOzAMf2WD1F8ytl/8lc05OdHuMwO3PDTlCREhOCZVRd6jH7JojCfQ2whKQIDAQAB";
    /**
     * Set only by a passing checkLicense and never reset, so one pass licenses the whole process.
     */
    private static boolean licensed = false;
    // 证书验证
    private static String expectedHash = "5b7bca7905670cebf04b9cca4abf999e";

    private static final Logger log = YHLoggerFactory.getLogger(LicenseVerifier.class);

    private LicenseVerifier() {
    }

    public static void assertLicensed() {
        if (!licensed) {
            // Before any checkLicense call the fingerprint is still null, and so is this message.
            throw new RuntimeException(machineFingerprint);
        }
    }

    public static void checkLicense(String path, ProductFeature feature) throws Exception {
        String filePath = path + "/config/license.lic";
        if (null == machineFingerprint) {
            machineFingerprint = computeFingerprint();
        }
        String fp = machineFingerprint;

        if (StringUtils2.isBlank(filePath) || StringUtils2.isBlank(publicKey)) {
            throw new LicenseException(fp);
        }

        // 文件不存在则抛出异常
        Path file = Paths.get(filePath);
        if (!Files.exists(file)) {
            throw new LicenseException(fp);
        }

        // Fields are the machine value, a day count, a start time in epoch milliseconds and a
        // feature bitmask.
        String decryptText = readLicenseFile(filePath, true, machineFingerprint);
        String[] licenseInfo = decryptText.split("\\|\\|");
        if (licenseInfo.length < 4) {
            throw new LicenseException(fp);
        }

        String hashedCpuId = YHHelp.md5HexOfBytes(licenseInfo[0].getBytes(StandardCharsets.UTF_8));
        // Passes if the first field equals this machine's fingerprint or its MD5 hex matches
        // expectedHash, ignoring case.
        if (!machineFingerprint.equals(licenseInfo[0]) && !expectedHash.equalsIgnoreCase(hashedCpuId)) {
            throw new LicenseException(fp);
        }

        long currentTime = System.currentTimeMillis();
        long startTime = Long.parseLong(licenseInfo[2]);
        // Expiry is start plus the day count. A non-numeric field throws NumberFormatException,
        // not LicenseException.
        long expireTime = YHHelp.addDays(Integer.parseInt(licenseInfo[1]), new Date(startTime)).getTime();
        int functionItem = Integer.parseInt(licenseInfo[3]);

        // Every bit of the requested code must be set in the bitmask: bitmask 6 grants OFD_TO_IMG
        // (2) and OCR (4) but not FAST_CONVERT (1). Requesting ALL, 4095 or 255 skips this test.
        if ((functionItem & feature.getCode()) != feature.getCode() && 4095 != feature.getCode()
                && 255 != feature.getCode()
                && ProductFeature.ALL.getCode() != feature.getCode()) {
            throw new LicenseException(fp);
        }

        // Both ends of the window are inclusive.
        if (currentTime >= startTime && currentTime <= expireTime) {
            licensed = true;
        } else {
            throw new LicenseException(fp);
        }
    }

    /**
     * With needDecrypt the raw bytes are RSA-decrypted and an empty result is rejected; otherwise
     * the bytes come back as Base64 text.
     */
    public static String readLicenseFile(String filePath, boolean needDecrypt, String exceptionFp) throws Exception {
        final Path file = Paths.get(filePath);
        if (!Files.exists(file)) {
            throw new LicenseException(exceptionFp);
        }
        if (needDecrypt) {
            byte[] fileContent = Files.readAllBytes(file);
            byte[] decrypt = YHHelp.rsaDecryptWithPublicKey(fileContent, publicKey);
            if (decrypt.length < 1) {
                throw new LicenseException(exceptionFp);
            }
            return new String(decrypt, StandardCharsets.UTF_8);
        } else {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
        }
    }

    /**
     * Concatenates the MD5 hex of each qualifying jar in classpath order and returns the MD5 hex
     * of that string. Adding, removing, reordering or changing such a jar changes the fingerprint.
     */
    public static String computeFingerprint() {
        final String javaHome = System.getProperty("java.home");
        final String classpath = System.getProperty("java.class.path");
        // Split on the platform separator, ':' on Unix and ';' on Windows.
        final String[] paths = classpath.split(File.pathSeparator);
        List<String> ignoreLib = Arrays.asList("yh-convert-1.0.0");
        List<String> jarList = new ArrayList<>();
        for (final String path : paths) {
            final String resolvedPath = new File(path).getAbsolutePath();
            // Jars under the running JVM's own directory are left out.
            boolean ignored = resolvedPath.startsWith(javaHome);

            if (resolvedPath.toLowerCase().endsWith(".jar") && !ignored) {
                // True when no ignoreLib entry occurs in the path; only then is the jar hashed.
                boolean containsTarget = ignoreLib.stream().noneMatch(resolvedPath::contains);
                if (containsTarget) {
                    // Stored as given, not in its absolute form, and resolved again against the
                    // working directory when hashed.
                    jarList.add(path);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String path : jarList) {
            Path jarPath = Paths.get(path);
            // Missing jars add nothing to the hash.
            if (Files.exists(jarPath)) {
                builder.append(YHHelp.md5HexOfFile(jarPath));
            }
        }
        return YHHelp.md5HexOfBytes(builder.toString().getBytes(StandardCharsets.UTF_8));
    }
}
