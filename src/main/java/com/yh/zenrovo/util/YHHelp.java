/*
 * Stateless static helpers grouped by topic: platform tests on os.name and os.arch, which
 * getNativeLibName combines into a native library file name; chunked RSA public-key decryption;
 * date, path, colour and alignment arithmetic; MD5 hex digests; and a tokenizer that expands
 * repeat markers. The image helpers turn near-white pixels transparent, size and draw rotated
 * images, and build affine matrices for rotated placement. rotateImage gets its canvas size from
 * rotatedRectBounds, and the millimetre and pixel conversions round through round.
 */
package com.yh.zenrovo.util;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.swing.ImageIcon;

import org.springframework.util.StringUtils;

import com.yh.zenrovo.common.enums.Align;

public class YHHelp {
    // 判断操作系统
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    // 判断系统架构
    public static boolean is64Bit() {
        // Any arch name containing 64 counts, such as amd64, aarch64 or x86_64; getNativeLibName
        // treats every other name as 32-bit.
        return System.getProperty("os.arch").toLowerCase().contains("64");
    }
    public static boolean isAmd64() {
        return System.getProperty("os.arch").toLowerCase().contains("amd");
    }
    public static boolean isArm() {
        return System.getProperty("os.arch").toLowerCase().contains("arm");
    }
    public static boolean isAarch64() {
        return System.getProperty("os.arch").toLowerCase().contains("aarch");
    }
    public static boolean isMips() {
        return System.getProperty("os.arch").toLowerCase().contains("mips");
    }
    public static boolean isX86() {
        // Also true for x86_64, so on such a JVM getNativeLibName chooses _X86 followed by _64.
        return System.getProperty("os.arch").toLowerCase().contains("x86");
    }
    
    /**
     * 公钥解密
     *
     * @param content       待解密内容
     * @param publicKeyText 公钥
     */
    public static byte[] rsaDecryptWithPublicKey(byte[] content, String publicKeyText) throws Exception {
        // publicKeyText must be standard Base64 of an X.509 SubjectPublicKeyInfo encoding; the
        // basic decoder rejects line breaks, so PEM header lines and wrapping must be removed
        // first.
        byte[] keyBytes = Base64.getDecoder().decode(publicKeyText);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // 默认填充方式  暂不支持其他方式
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // Ciphertext is read as consecutive 128-byte RSA blocks, the block size of a 1024-bit key.
        // Each block is decrypted on its own and the plaintexts are appended in order, so 256
        // bytes give two doFinal calls at offsets 0 and 128.
        int blockSize = 128;
        int length = content.length;
        int offset = 0;
        int i = 0;
        byte[] cache;
        ByteArrayOutputStream out = new ByteArrayOutputStream();//输出流
        while (length - offset > 0) {
            if (length - offset > blockSize) {
                cache = cipher.doFinal(content, offset, blockSize);
            } else {
                cache = cipher.doFinal(content, offset, length - offset);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the block count, landing on 128, 256 and so on, and
            // the loop ends once it reaches the length.
            offset = i * blockSize;
        }
        byte[] rs = out.toByteArray();
        out.close();
        return rs;
    }
    /**
     * A null date means now; a negative dayCount moves backwards.
     */
    public static Date addDays(int dayCount, Date value) {
        if (null == value) {
            value = new Date();
        }
        // The days are added on the UTC+8 wall clock and the result is read back in the system
        // default zone. Under a UTC default, midnight plus one day comes out as 08:00 the next
        // day; under a UTC+8 default it is plain calendar-day addition.
        return Date.from(value.toInstant().atOffset(ZoneOffset.of("+8")).toLocalDateTime().plusDays(dayCount).atZone(ZoneId.systemDefault()).toInstant());
    }
    public static String getNativeLibName(String libName) {
        String libSuffixSo = ".so";
        String libSuffixDll = ".dll";
        String libSuffix_amd = "_AMD";
        String libSuffix_x86 = "_X86";
        String libSuffix_arm = "_ARM";
        String libSuffix_arrch = "_ARRACH";
        String libSuffix_mips = "_MIPS";
       // The first matching arch test picks the suffix, then width and extension follow. On 64-bit
       // Windows with amd64, "core" becomes "core_AMD_64.dll"; on Linux aarch64 it becomes
       // "core_ARRACH_64.so"; an arch matching no test gets only width and extension.
       if(isAmd64()){
           libName +=libSuffix_amd;
       }else if(isX86()){
           libName +=libSuffix_x86;
       }else if(isArm()){
           libName +=libSuffix_arm;
       }else if(isAarch64()){
           libName +=libSuffix_arrch;
       }else if(isMips()){
           libName +=libSuffix_mips;
       }
       libName += (is64Bit() ? "_64" : "_32");
       libName += (isWindows() ? libSuffixDll : libSuffixSo);
       return libName;
    }
    /**
     * Splits on single spaces, except that from the first letter g onward each "g count value"
     * triple becomes value repeated count times: "1 2 g 3 5 7" gives 1, 2, 5, 5, 5, 7. The g is
     * found anywhere, even inside a longer token; null gives null.
     */
    public static String[] splitExpanded(String input) {
        if (input==null)return null;
        input = input.trim();
        List<String> tempList = new ArrayList<>();
        String specifiedString = "g";
        int gIndex = input.indexOf(specifiedString);
        if (gIndex == -1) {
            return input.split(" ");
        } else if (gIndex != 0) {
            // split drops trailing empty strings, so the space just before g adds no empty token.
            List<String> split = Arrays.asList(input.substring(0, gIndex).split(" "));
            tempList.addAll(split);
            expandInto(input.substring(gIndex), tempList);
        } else if (gIndex == 0) {
            expandInto(input, tempList);
        }
        return tempList.toArray(new String[0]);
    }
    private static void expandInto(String input, List<String> result) {
        List<String> split = Arrays.asList(input.split(" "));
        // Token 1 must parse as an int and token 2 must exist; otherwise NumberFormatException or
        // IndexOutOfBoundsException propagates to the caller.
        int count = Integer.parseInt(split.get(1)); 
        String val = split.get(2);
        for (int i = 0; i < count; i++) {
            result.add(val);
        }
        // 余项
        // 从次数之后查找重复值，次数与值相同时不会停在次数上
        int nextSpaceIndex = input.indexOf(" ", input.indexOf(val, split.get(0).length() + split.get(1).length() + 2));
        // No space after the value means it was the last token and nothing remains.
        if (nextSpaceIndex == -1) return;

        // The remainder is handled like the top level: plain tokens up to the next g, then another
        // expansion.
        String rest = input.substring(nextSpaceIndex + 1);
        // 递归 余项
        int newGIndex = rest.indexOf("g");
        if (newGIndex == -1) {
            // 直接分割
            result.addAll(Arrays.asList(rest.split(" ")));
         }else if (newGIndex != 0) {
            result.addAll(Arrays.asList(rest.substring(0, newGIndex).split(" ")));
            expandInto(rest.substring(newGIndex), result);
            return;
        } else if (newGIndex == 0) {
            expandInto(rest, result);
        } 
    }
    public static boolean isNotBlank(String s){
        return (null != s && !"".equals(s.trim()));
    }
    /**
     * new BigDecimal(double) keeps the exact binary value, so a half stored slightly low rounds
     * down: round(2.675, 2) gives 2.67.
     */
    public static double round(double value, int places) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);

        return bigDecimal.doubleValue();
    }
    /**
     * A leading slash is simply stripped; otherwise path is joined to criterionPath's directory,
     * so ("img/a.png", "doc/page/1.xml") gives "doc/page/img/a.png". Either argument null returns
     * path unchanged.
     */
    public static String resolvePath(String path, String criterionPath) {
        if (null == path || null == criterionPath) return path;

        if (path.startsWith("/")) {
            path = stripLeadingSlash(path);
        } else {
            path= parentDirectory(criterionPath) + "/" + path;
        }
        return path;
    }
    public static String stripLeadingSlash(String path) {
        if (null != path && path.startsWith("/")) path = path.substring(1);
        return path;
    }
    /**
     * Drops a leading slash and the last segment, so "/a/b/c" becomes "a/b"; a path without a
     * slash comes back unchanged.
     */
    public static String parentDirectory(String path) {
        if (null != path && path.contains("/")) {
            path = stripLeadingSlash(path);
            int index = path.lastIndexOf("/");
            path = path.substring(0, index);
        }
        return path;
    }
    public static BufferedImage removeWhiteBackground(BufferedImage image) {
        // The ImageIcon supplies width and height for a new ABGR canvas, and copying the source
        // onto it gives every pixel an alpha channel.
        ImageIcon imageIcon = new ImageIcon(image);
    
        // 创建目标图片
        BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(),
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
        g.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
        
        // 循环替换背景
        for (int y = bufferedImage.getMinY(); y < bufferedImage.getHeight(); ++y) {
            for (int x = bufferedImage.getMinX(); x < bufferedImage.getWidth(); ++x) {
                int rgb = bufferedImage.getRGB(x, y);
                // A pixel counts as white when red, green and blue each exceed 240: (245, 250,
                // 241) qualifies, (240, 255, 255) does not.
                if (255 - ((rgb >> 16) & 0xFF) < 15 && 255 - ((rgb >> 8) & 0xFF) < 15 && 255 - ((rgb) & 0xFF) < 15) {
                    // Keeps the colour but sets alpha to 1 of 255, so the pixel becomes almost
                    // fully transparent; other pixels are written back unchanged.
                    rgb = 0x1000000 | (rgb & 0xFFFFFF);
                }
                bufferedImage.setRGB(x, y, rgb);
            }
        }
        // 绘制图片
        g.drawImage(bufferedImage, 0, 0, imageIcon.getImageObserver());
        g.dispose();
    
        return bufferedImage;
    }
    /**
     * Reads the stream in 1 KiB chunks and closes it; any failure is printed and yields an empty
     * string.
     */
    public static String md5Hex(InputStream file) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = file.read(buffer, 0, 1024)) != -1) {
                messageDigest.update(buffer, 0, length);
            }
            file.close();
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0f gives 31
            // characters. md5HexOfBytes instead always pads to 32.
            BigInteger bigInt = new BigInteger(1, messageDigest.digest());
            // 以十六进制方式存储大整数
            return bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
   /**
    * 获取文件md5值
    */
    public static String md5HexOfFile(Path path) {
        try {
            // A null, missing or directory path gives null. Read errors come back as an empty
            // string, because md5Hex catches them itself.
            if ((path != null) && Files.exists(path) && !Files.isDirectory(path)) {
                try (InputStream file = Files.newInputStream(path)) {
                    String md5Hex = md5Hex(file);
                    return md5Hex;
                }
            } 
            return null;
        } catch (Exception e) {
            System.out.println("取得md5失败");
        }
        return null;
    }

    public static String md5HexOfBytes(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            
            for (byte b : digest) {
                // %02x keeps leading zeros, so the result is always 32 lowercase hex characters.
                hexString.append(String.format("%02x", b));
            }
            
            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

     // 换算为相对单位
    public static Double convertUnitsWithRatio(Double per,Double cusData, int cusLong, Integer dpi) {
        // per is unboxed, so a null per throws; zero is returned unchanged without conversion.
        if(per == 0) return per;
        // 1个相对单位对应 多少像素
        double cusPer = millimetresToPixels(dpi, cusData)/cusLong; 
        return millimetresToPixels(dpi, per)/cusPer;
    }

    public static double pixelsToMillimetres(double dpi,double pixels) {
        // A dpi below 1, such as 0, falls back to 72; results round to two decimals, so 96 px at
        // 96 dpi is 25.4 mm.
        return round(pixels / (dpi < 1?72:dpi) * 25.4 , 2);
    }
    public static double millimetresToPixels(double dpi,double mm) {
        return round(mm / 25.4  * (dpi < 1?72:dpi) , 2);
    }
    /**
 * 规范角度在0到360度之间
 * @param angle 角度值
 * @return 规范化后的角度值
 */
public static double normalizeAngle(double angle) {
    // 如果角度小于0，则加上360度
    if (angle < 0) {
        // Recursion adds or subtracts 360 until the value lies in 0 to 360 inclusive: -450 becomes
        // 270, and 360 stays 360 rather than 0.
        angle = normalizeAngle(360 + angle);
    }
    // 如果角度大于360，则减去360度
    if (angle > 360) {
        angle = normalizeAngle(angle - 360);
    }
    // 返回规范化后的角度值
    return angle;
}
public static void main(String[] args) {
    double[] rotatedRectBounds = rotatedRectBounds(0, 0, 31, 14, 45);
    System.out.println(rotatedRectBounds);
}

/**
 * Returns the axis-aligned box of a w by h rectangle rotated deg degrees about its centre, as
 * {left, top, width, height}, keeping the input rectangle's centre.
 */
public static double[] rotatedRectBounds(double x, double y, double w, double h, int deg) {
    double tempW = w;
    double tempH = h;
    // 如果角度大于等于90度，我们需要将对应边长交换
    if (deg >= 90) {
        // 交换边长
        if ((deg / 90) % 2 == 1) {
            tempW = h;
            tempH = w;
        }
        // 角度规范化
        deg = deg % 90;
    }

    // 求解矩形的斜边
    double diagonal = Math.sqrt(tempH * tempH + tempW * tempW);
    // 斜边中点
    double cp = diagonal / 2;
    // 根据角度求解点到斜边中点的对应点之间的距离
    double dx = 2 * Math.sin(Math.toRadians(deg) / 2) * cp;
    // 求解点到分割的直角三角形 投影到斜边上的对应点 到另个一直角边 之间的夹角角度 (3.14是π值)
    double cpNewCentreLineDeg1StAngle = (Math.PI - Math.toRadians(deg)) / 2;
    // 求解一个直角三角形另外的两个角度，这个角度在下面也需要用到
    double jdx1StAngle = Math.atan(tempH / tempW); 
    double jdx2ndAngle = Math.atan(tempW / tempH); 
    // dx 对应边 根据cos sin 求解y y轴和x轴 边长
    double dy = dx * Math.cos((Math.PI - cpNewCentreLineDeg1StAngle - jdx1StAngle));
    double dx2 = dx * Math.cos((Math.PI - cpNewCentreLineDeg1StAngle - jdx2ndAngle));
    // 求解旋转后的宽度与高度
    double newW = tempW + 2 * dy;
    double newH = tempH + 2 * dx2;
    // The offsets use the original w and h so the box stays centred on x + w/2, y + h/2; the
    // 45-degree example gives left -0.41 and top -8.91.
    double[] rectUpLeftPointBounds = {x - (newW - w) / 2, y - (newH - h) / 2, newW, newH};
    return rectUpLeftPointBounds;
}
public static BufferedImage rotateImage(double w, double h, BufferedImage originBufferedImage, int deg) {
        double[] rectUpLeftPointBounds =  rotatedRectBounds(0,0, w, h, deg);
        // The size is truncated to int, so 31.82 becomes 31. The throwaway RGB image only supplies
        // a device configuration for the translucent compatible image.
        BufferedImage bufferedImage = new BufferedImage((int) rectUpLeftPointBounds[2], (int) rectUpLeftPointBounds[3], BufferedImage.TYPE_INT_RGB)
                .createGraphics().getDeviceConfiguration()
                .createCompatibleImage((int) rectUpLeftPointBounds[2], (int) rectUpLeftPointBounds[3], Transparency.TRANSLUCENT);
        Graphics2D g2d = bufferedImage.createGraphics();
        // Shifting by half the growth and rotating about the source centre keeps the result
        // centred. w and h must be the source image's size, since drawImage draws it unscaled at
        // the origin.
        g2d.translate((rectUpLeftPointBounds[2]-w) / 2, (rectUpLeftPointBounds[3]-h) / 2);
        g2d.rotate(Math.toRadians(deg), w / 2, h / 2);
        g2d.drawImage(originBufferedImage, null, null);
        g2d.dispose();
        return bufferedImage;
    }

    /**
     * 旋转矩阵
     * @param radians 旋转角度（弧度制）
     */
    public static Double[]  rotationMatrix(double radians, double W , double H , double w , double h) {
      double cosTheta = Math.cos(radians);
      double sinTheta = Math.sin(radians);
      
      Double[] matrix = new Double[]{w*cosTheta,w*sinTheta,h*-sinTheta,h*cosTheta,0d,0d};
    
      // 更新平移分量，考虑旋转后的偏移量
      matrix[4] = (w * (1.0d - cosTheta) + h * sinTheta) / 2.0d - (w - W)/2;
      matrix[5] = (h * (1.0d - cosTheta) - w * sinTheta) / 2.0d + (H - h)/2;
    
      return matrix;
    }

    /**
     * Same translation as rotationMatrix, but the linear part is the plain rotation without w and
     * h scaling; at 0 radians it is {1, 0, 0, 1, (W - w)/2, (H - h)/2}.
     */
    public static Double[] affineRotationMatrix(double radians, double W , double H , double w , double h){
      double cosTheta = Math.cos(radians);
      double sinTheta = Math.sin(radians);
      
      AffineTransform transform = new AffineTransform();
      // 偏移的是+left +top
      transform.translate(-(w-W)/2,(H-h)/2);
      // Rotating after translating leaves the translation terms unchanged, so the centre
      // correction is added by hand below.
      transform.rotate(radians);
      return new Double[]{
        transform.getScaleX(),transform.getShearY(),
        transform.getShearX(),transform.getScaleY(),
        transform.getTranslateX()+ (w * (1.0d - cosTheta) + h * sinTheta) / 2.0d,
        transform.getTranslateY()+ (h * (1.0d - cosTheta) - w * sinTheta) / 2.0d
      };
    }

    /**
   * 解码图片
   *
   * @param base64String 图片文件经过base64编码后的字符串
   */
  public static byte[] decodeBase64Image(String base64String){
    try {
        // 去掉可能的前缀，例如 "data:image/png;base64,"
        int startIndex = base64String.indexOf("base64,");
        if (startIndex != -1) {
            base64String = base64String.substring(startIndex + "base64,".length());
        }
        // The basic decoder rejects whitespace and line breaks; that error, like a null input,
        // comes out as the RuntimeException below.
        byte[] b = Base64.getDecoder().decode(base64String);
        // 对负值字节加256（对byte无实际变化）
        for (int i = 0; i < b.length; i++) {
            if (b[i] < 0) {
                b[i] += 256;
            }
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(b);
        os.flush();
        os.close();
        return os.toByteArray();

    } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException("base64转换图片异常"+e.getMessage());
    }
  }
  
  /**
   * Takes the text between the last slash and the first semicolon of the part before the comma, so
   * "data:image/png;base64,..." gives "png"; input not starting with data:image/ or lacking a
   * comma throws IllegalArgumentException.
   */
  public static String getImageFormat(String base64String) {
    if (base64String != null && base64String.startsWith("data:image/")) {
        String s[] = base64String.split(",");
        if (s.length<2) throw new IllegalArgumentException("Invalid Base64 image string");
        return s[0].substring(s[0].lastIndexOf('/') + 1, s[0].indexOf(';'));
    }
    throw new IllegalArgumentException("Invalid Base64 image string");
}
/**
 * 获取颜色
 * @param colorString #ff0000ff  | Red Green Blue Alpha(露出值) | #FF0000
 */
public static int[] parseColor(String colorString) {
    // The hex form needs # and at least six digits: "#FF000080" gives {255, 0, 0, 128}, and
    // "#FF0000" gets a default alpha of 200.
    if (colorString != null && !"".equals(colorString) && colorString.length() > 6 && colorString.startsWith("#")) {
        int[] color = new int[4];
        color[0] = Integer.valueOf(colorString.substring(1, 3), 16);
        color[1] = Integer.valueOf(colorString.substring(3, 5), 16);
        color[2] = Integer.valueOf(colorString.substring(5, 7), 16);
        if (colorString.length() >= 9) {
            color[3] = Integer.valueOf(colorString.substring(7, 9), 16);
        } else {
            color[3] = 200;
        }
        return color;
    }else if(StringUtils.isEmpty(colorString)){
        return new int[]{255,255,255,200};
    }
    // Otherwise the text is read as space-separated decimal r g b. This path returns only three
    // elements, without alpha, and fewer than three tokens fall back to white with alpha 200.
    String[] rgba = colorString.split(" ");
    if (rgba.length < 3) {
        return new int[]{255,255,255,200};
    }
    return new int[]{Integer.parseInt(rgba[0]),Integer.parseInt(rgba[1]),Integer.parseInt(rgba[2])} ;
}

    /**
     * 追加两位十六进制alpha值
     * @param a alpha值，限定在0到255之间
     */
    public static String appendAlpha(String s,int a){
        // Clamping makes appendAlpha("#FF0000", 300) give "#FF0000FF", and a negative alpha
        // appends "00".
        a = Math.max(0,a) ;
        a = Math.min(255,a);
         return s + String.format("%02X", a);
    }
    public static Double alignOffset(double nw ,double ow, String a){
        // LEFT and TOP give 0, RIGHT and BOTTOM the full difference, and CENTER and MIDDLE half of
        // it, so nw 100 and ow 60 give 0, 40 or 20; any other constant falls through to null.
        Align align = Align.getInstance(a);
        switch(align){
            case LEFT:
            case TOP:
                return 0d;
            case RIGHT:
            case BOTTOM:
                return (nw - ow);
            case CENTER:
            case MIDDLE:
                return (nw - ow)/2;
        }
        return null;
    }
}
