/*
 * Classifies the running operating system from the os.name system property, lowercased and read
 * once when the class is loaded. Each isXxx test looks for substrings in that cached name.
 * getOsType runs those tests in a fixed order, so the first match decides the result, and it
 * returns Others when none matches. getOsType also stores its answer in the field of the single
 * private instance, overwriting it on every call.
 */
package com.yh.zenrovo.common.util;

public class OsDetector {

    /**
     * The name is lowercased once so that every test below can compare against lowercase literals;
     * a later change to the property is not seen.
     */
    private static String osName = System.getProperty("os.name").toLowerCase();
    private static OsDetector INSTANCE = new OsDetector();

    private OsType osType;

    /**
     * toString returns the description, so Mac_OS_X prints as "Mac OS X".
     */
    public enum OsType {
        Any("any"), Linux("Linux"), Mac_OS("Mac OS"), Mac_OS_X("Mac OS X"), Windows("Windows"), OS2("OS/2"), Solaris(
                "Solaris"), SunOS("SunOS"), MPEiX("MPE/iX"), HP_UX("HP-UX"), AIX("AIX"), OS390("OS/390"), FreeBSD(
                "FreeBSD"), Irix("Irix"), Digital_Unix("Digital Unix"), NetWare_411("NetWare"), OSF1("OSF1"), OpenVMS(
                "OpenVMS"), Others("Others");

        private String description;

        OsType(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private OsDetector() {
    }

    public static boolean isLinux() {
        return (osName.indexOf("linux") >= 0);
    }

    public static boolean isMacOs() {
        // For "mac os x", "mac" is at 0, "os" at 4 and "x" at 7, so this test is false and
        // isMacOsX is true. A Mac name without any "x" counts as Mac OS, and "os" must appear
        // after the first character.
        return (osName.indexOf("mac") >= 0) && (osName.indexOf("os") > 0) && (osName.indexOf("x") < 0);
    }

    public static boolean isMacOsX() {
        return (osName.indexOf("mac") >= 0) && (osName.indexOf("os") > 0) && (osName.indexOf("x") > 0);
    }

    public static boolean isWindows() {
        return (osName.indexOf("windows") >= 0);
    }

    public static boolean isOs2() {
        return (osName.indexOf("os/2") >= 0);
    }

    public static boolean isSolaris() {
        return (osName.indexOf("solaris") >= 0);
    }

    public static boolean isSunOs() {
        return (osName.indexOf("sunos") >= 0);
    }

    public static boolean isMpeIx() {
        return (osName.indexOf("mpe/ix") >= 0);
    }

    public static boolean isHpUx() {
        return (osName.indexOf("hp-ux") >= 0);
    }

    public static boolean isAix() {
        return (osName.indexOf("aix") >= 0);
    }

    public static boolean isOs390() {
        return (osName.indexOf("os/390") >= 0);
    }

    public static boolean isFreeBsd() {
        return (osName.indexOf("freebsd") >= 0);
    }

    public static boolean isIrix() {
        return (osName.indexOf("irix") >= 0);
    }

    public static boolean isDigitalUnix() {
        // Both words must appear, and "unix" must not start the name.
        return (osName.indexOf("digital") >= 0) && (osName.indexOf("unix") > 0);
    }

    public static boolean isNetWare() {
        return (osName.indexOf("netware") >= 0);
    }

    public static boolean isOsf1() {
        return (osName.indexOf("osf1") >= 0);
    }

    public static boolean isOpenVms() {
        return (osName.indexOf("openvms") >= 0);
    }

    /**
     * Order matters when a name matches several tests. For example, a name containing both
     * "solaris" and "sunos" yields Solaris, because that check comes first.
     */
    public static OsType getOsType() {
        if (OsDetector.isAix()) {
            INSTANCE.osType = OsType.AIX;
        } else if (OsDetector.isDigitalUnix()) {
            INSTANCE.osType = OsType.Digital_Unix;
        } else if (OsDetector.isFreeBsd()) {
            INSTANCE.osType = OsType.FreeBSD;
        } else if (OsDetector.isHpUx()) {
            INSTANCE.osType = OsType.HP_UX;
        } else if (OsDetector.isIrix()) {
            INSTANCE.osType = OsType.Irix;
        } else if (OsDetector.isLinux()) {
            INSTANCE.osType = OsType.Linux;
        } else if (OsDetector.isMacOs()) {
            INSTANCE.osType = OsType.Mac_OS;
        } else if (OsDetector.isMacOsX()) {
            INSTANCE.osType = OsType.Mac_OS_X;
        } else if (OsDetector.isMpeIx()) {
            INSTANCE.osType = OsType.MPEiX;
        } else if (OsDetector.isNetWare()) {
            INSTANCE.osType = OsType.NetWare_411;
        } else if (OsDetector.isOpenVms()) {
            INSTANCE.osType = OsType.OpenVMS;
        } else if (OsDetector.isOs2()) {
            INSTANCE.osType = OsType.OS2;
        } else if (OsDetector.isOs390()) {
            INSTANCE.osType = OsType.OS390;
        } else if (OsDetector.isOsf1()) {
            INSTANCE.osType = OsType.OSF1;
        } else if (OsDetector.isSolaris()) {
            INSTANCE.osType = OsType.Solaris;
        } else if (OsDetector.isSunOs()) {
            INSTANCE.osType = OsType.SunOS;
        } else if (OsDetector.isWindows()) {
            INSTANCE.osType = OsType.Windows;
        } else {
            INSTANCE.osType = OsType.Others;
        }
        return INSTANCE.osType;
    }
}
