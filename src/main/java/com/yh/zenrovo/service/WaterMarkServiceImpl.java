/*
 * Keeps each session's watermark settings in a shared cache and turns them into OFD XML for page
 * display or into a watermarked copy of the file for download. setWaterMark decrypts the UID,
 * skips settings whose MD5 is already stored, and registers the needed font or image resource in
 * the cached public resource XML, recording its ID in a per-UID resource map.
 * createWatermarkLayerEle later reads the settings list and that map to build a page Layer holding
 * TextObject, ImageObject or tiled PathObject nodes, so resources must be registered first.
 * removeWaterMark only appends page numbers to each layer watermark's deletion list. addWaterMark
 * hashes the current list into a file name, trims page lists and passes converted Watermark models
 * to SCLayoutEditor.
 */
package com.yh.zenrovo.service;

import com.yh.zenrovo.api.SCLayoutEditor;
import com.yh.zenrovo.common.enums.Align;
import com.yh.zenrovo.common.model.watermark.ImageWatermark;
import com.yh.zenrovo.common.model.watermark.TextWatermark;
import com.yh.zenrovo.common.model.watermark.Watermark;
import com.yh.zenrovo.constants.AppConstants;
import com.yh.zenrovo.constants.ReaderConstants;
import com.yh.zenrovo.model.cache.OFDAttach;
import com.yh.zenrovo.model.cache.OFDCache;
import com.yh.zenrovo.model.watermark.ImageWaterMark;
import com.yh.zenrovo.model.watermark.TextWaterMark;
import com.yh.zenrovo.model.watermark.WaterMark;
import com.yh.zenrovo.model.watermark.WaterMarkParam;
import com.yh.zenrovo.util.AESUtil;
import com.yh.zenrovo.util.EHcacheUtil;
import com.yh.zenrovo.util.YHHelp;
import com.yh.zenrovo.util.DataUriUtils;
import com.yh.zenrovo.util.MimeTypeDetector;
import com.yh.zenrovo.util.ZipUtils;
import com.yh.zenrovo.util.OfdImageUtil;
import com.yh.zenrovo.util.OfdXmlFactory;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * 水印服务接口实现
 */
@Service("waterMarkService")
public class WaterMarkServiceImpl implements WaterMarkService {
    
    /**
     * Used only by addWaterMark, to log that download watermarking has started.
     */
    private static final Logger logger = LoggerFactory.getLogger(WaterMarkServiceImpl.class);
    
    /** 缓存工具 */
    private final EHcacheUtil cache = EHcacheUtil.getInstance();
    
    /** 渲染DPI */
    private final Integer dpi = ReaderConstants.BASE_DPI;
    
    /** 是否支持水印缩放 */
    @Value("${zenrovo.watermarkScale:false}")
    private Boolean watermarkScale = false;
    
    /** 水印渲染图片格式 */
    @Value("${zenrovo.format:jpg}")
    private String format = "jpg";
    
    /** 获取当前工作目录 */
    private String userDir = System.getProperty("user.dir");
    
    /**
     * 设置水印
     * @param uid UID参数
     * @param waterMarkParam {@link WaterMarkParam}
     * @throws Exception if any
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setWaterMark(String uid, WaterMarkParam waterMarkParam) throws Exception {
        // The UID arrives as Base64 AES ciphertext; the plain value, not the incoming string,
        // builds every cache key below.
        uid = AESUtil.decryptFromBase64ToString(uid, "YOUR-16-BYTE-KEY");
        // Keeps only the text before the UID_KEY separator; String.split reads that separator as a
        // regular expression, and a string without it is kept whole.
        uid = uid.split(AppConstants.UID_KEY)[0];
        // 先获取水印列表
        List<WaterMarkParam> waterMarkParamList = (List<WaterMarkParam>) cache.get(WaterMark.getWaterMarkKey(uid));
        // The first watermark for a UID starts an empty list, which the put at the end of the
        // method stores.
        if (null == waterMarkParamList) {
            waterMarkParamList = new ArrayList<>();
        }
        
        // 设置属性并计算MD5校验值
        waterMarkParam.setWaterMarkParams();
        // The MD5 fingerprints the settings, so sending identical settings twice leaves only one
        // entry and adds no second resource.
        String md5 = waterMarkParam.getWaterMarkMD5();
        boolean exists = false;
        for (WaterMarkParam wp : waterMarkParamList) {
            // setWaterMarkParams is run on each stored entry before its MD5 is read, the same as
            // on the incoming one, so both sides are compared after the same step.
            wp.setWaterMarkParams();
            if (wp.getWaterMarkMD5().equals(md5)) {
                exists = true;
                break;
            }
        }
        // 不存在则添加新水印属性
        if (!exists) {
            // Resources are registered only for new settings, so a duplicate call never issues a
            // further resource ID.
            waterMarkParamList.add(waterMarkParam);
            // 添加水印资源信息到OFD公共资源文件
            addWatermarkResources(uid, waterMarkParam);
        }
        // Written back on every call, which is what stores a list created above.
        cache.put(WaterMark.getWaterMarkKey(uid), waterMarkParamList);
    }
    
    /**
     * 往OFD公共资源文件添加水印字体或图像资源信息
     * @param uid UID参数
     * @param waterMarkParam {@link WaterMarkParam}
     * @throws Exception if any
     */
    @SuppressWarnings("unchecked")
    private void addWatermarkResources(String uid, WaterMarkParam waterMarkParam) throws Exception {
        // 水印资源与资源ID映射关系的缓存key
        String watermarkResIDMapKey = WaterMark.getWatermarkResIDMapKey(uid);
        // 水印资源唯一标识
        String key = waterMarkParam.getWatermarkResIDKey();
        // 获取现有的资源ID映射（文字资源和图片资源）
        Map<String, Integer> resMapping = (Map<String, Integer>) cache.get(watermarkResIDMapKey);
        // A resource key that already has an ID means the font or image was registered earlier for
        // this UID, so the XML is not touched again.
        if (null != resMapping && null != resMapping.get(key)) {
            return;
        }
        // An empty map is cached before any ID is issued; IDs issued below are put into the local
        // map object.
        if (null == resMapping) {
            resMapping = new HashMap<>();
            // 将资源映射关系保存到会话缓存
            cache.put(watermarkResIDMapKey, resMapping);
        }

        // 获取OFD路径
        OFDAttach ofdAttach = (OFDAttach) cache.get(uid);
        // The OFDAttach under the plain UID holds the package path; without it there is no file to
        // add resources to.
        if (null == ofdAttach) {
            throw new RuntimeException("文件已失效！");
        }

        // 读取入口文档OFD.xml文件
        byte[] ofdBytes = ZipUtils.readEntryBytes(ofdAttach.getFilePath(), "OFD.xml");
        // A missing or empty OFD.xml ends the method silently and leaves the resource key
        // unmapped.
        if (null != ofdBytes && ofdBytes.length > 0) {
            Document document = OfdXmlFactory.parseXml(new String(ofdBytes, StandardCharsets.UTF_8));
            // A package can list several DocBody entries; the loop index is the document index
            // used in the max-ID cache key.
            List<Element> docs = document.getRootElement().elements("DocBody");
            for (int i = 0; i < docs.size(); i++) {
                // 文档入口文件
                Element doc = docs.get(i);
                // 文档描述文件DocRoot
                String docRoot = YHHelp.stripLeadingSlash(doc.element("DocRoot").getTextTrim());
                // 公共资源描述文件
                String publicResFileName = YHHelp.resolvePath(AppConstants.SHADE_RES_FILE, docRoot);
                // Only documents whose public resource XML is already cached under UID plus path
                // get the resource; other documents are skipped.
                byte[] publicResBytes = (byte[]) cache.get(uid + publicResFileName);
                if (null != publicResBytes) {
                    // 从缓存中获取该文档已存的资源ID最大值
                    AtomicInteger resMaxId = new AtomicInteger((Integer) cache.get(OFDCache.getDocumentMaxUnitIDKey(uid, i)));
                    Document docXMLDocument = OfdXmlFactory.parseXml(new String(publicResBytes, StandardCharsets.UTF_8));
                    Element rootElement = docXMLDocument.getRootElement();
                    // 处理文字水印字体资源
                    if (null != waterMarkParam.getTextWaterMark()) {
                        Element fonts = rootElement.element("Fonts");
                        if (null == fonts) {
                            fonts = OfdXmlFactory.createOfdElement("Fonts");
                            rootElement.add(fonts);
                        }
                        Map<String, String> fontMap = new HashMap<>();
                        // The Font element is only given an ID and FontName here.
                        fontMap.put("ID", resMaxId.incrementAndGet() + "");
                        fontMap.put("FontName", waterMarkParam.getTextWaterMark().getFontName());
                        Element font = OfdXmlFactory.createOfdElementWithAttributes("Font", fontMap);
                        fonts.add(font);
                    } else if (null != waterMarkParam.getImageWaterMark()) {
                        // 处理图片水印资源
                        Element multiMedias = rootElement.element("MultiMedias");
                        if (null == multiMedias) {
                            multiMedias = OfdXmlFactory.createOfdElement("MultiMedias");
                            rootElement.add(multiMedias);
                        }
                        Map<String, String> multiMediasMap = new HashMap<>();
                        multiMediasMap.put("ID", resMaxId.incrementAndGet() + "");
                        // 图片数据
                        byte[] imgData = OfdImageUtil.decodeBase64Image(waterMarkParam.getImageWaterMark().getImageData());
                        // 获取图片格式
                        String format = YHHelp.getImageFormat(waterMarkParam.getImageWaterMark().getImageData());
                        // The format is read from the image data string, not from the decoded
                        // bytes.
                        multiMediasMap.put("Format", format);
                        multiMediasMap.put("Type", "Image");
                        // 创建MultiMedia元素节点
                        Element multiMedia = OfdXmlFactory.createOfdElementWithAttributes("MultiMedia", multiMediasMap);
                        // The media file name is built from the resource key and format, e.g. key
                        // abc with format png gives Img_abc.png, so the MultiMedia entry and the
                        // cached bytes share one name.
                        String mediaFile = "Img_" + key + "." + multiMediasMap.get("Format");
                        Element mediaFileEle = OfdXmlFactory.createOfdTextElement("MediaFile", mediaFile);
                        multiMedia.add(mediaFileEle);
                        multiMedias.add(multiMedia);
                        // The image path is resolved against the document root, and the decoded
                        // bytes are cached under UID plus that path, matching the MediaFile text
                        // just added.
                        String imgFilePath = YHHelp.resolvePath("Res/" + mediaFile, docRoot);
                        // 将当前图片数据写入到缓存
                        cache.put(uid + imgFilePath, imgData);
                    }
                    // 该文档已存的资源ID最大值缓存
                    cache.put(OFDCache.getDocumentMaxUnitIDKey(uid, i), resMaxId.get());
                    // 缓存已修改的XML
                    cache.put(uid + publicResFileName, docXMLDocument.asXML().getBytes(StandardCharsets.UTF_8));
                    // Records the last ID issued; with several DocBody entries each pass
                    // overwrites it, so the map holds the ID from the last document processed.
                    resMapping.put(key, resMaxId.get());
                }
            }
        }
    }
    
    /**
     * 获取当前的水印 MD5 值
     * @param uid UID参数
     * @return 当前的水印 MD5 值
     * @throws Exception if any
     */
    @Override
    @SuppressWarnings("unchecked")
    public String getCurrentWaterMarkMD5(String uid) throws Exception {
        // Reads the list with the UID exactly as passed in; no decryption happens here.
        List<WaterMarkParam> waterMarkParamList = (List<WaterMarkParam>) cache.get(WaterMark.getWaterMarkKey(uid));
        // Member MD5s are joined in list order and hashed again, so the same settings in a
        // different order give a different digest.
        if (null != waterMarkParamList && waterMarkParamList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (WaterMarkParam wp : waterMarkParamList) {
                builder.append(wp.getWaterMarkMD5());
            }
            // Example: entries with digests A and B hash the string AB; removing B changes the
            // result.
            return DigestUtils.md5DigestAsHex(builder.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An empty string stands for no watermarks, in which case addWaterMark names its target
        // just .ofd.
        return "";
    }
    
    /**
     * 计算水印位置
     * @param canvasSize 画布宽、高
     * @param watermarkSize 水印宽、高、字符高度
     * @param waterMark 文本水印、图像水印
     */
    private float[] calculateWatermarkPosition(double[] canvasSize, double[] watermarkSize, WaterMark waterMark) {
        double canvasWidth = canvasSize[0];
        double canvasHeight = canvasSize[1];
        double watermarkWidth = watermarkSize[0];
        double watermarkHeight = watermarkSize[1];
        double textHeight = watermarkSize[2];

        // 计算水印在 x 和 y 方向上的偏移量，以实现水印的对齐方式
        Double alignX = YHHelp.alignOffset(canvasWidth, watermarkWidth, waterMark.getAlignX());
        Double alignY = YHHelp.alignOffset(canvasHeight, watermarkHeight, waterMark.getAlignY());

        Double waterMarkX = null == alignX ? waterMark.getX() : alignX + waterMark.getX();
        Double waterMarkY = null == alignY ? waterMark.getY() : alignY + waterMark.getY();
        if (waterMark instanceof TextWaterMark) {
            // 调整Y轴
            waterMarkY += textHeight;
        }
        return new float[]{waterMarkX.floatValue(), waterMarkY.floatValue()};
    }
    
    /**
     * 测量指定文本和图形环境下的文本宽度
     * @param text 文本
     * @param graphics2D 图形环境
     * @return 文本宽度
     */
    public int measureTextWidth(String text, Graphics2D graphics2D) {
        // Metrics come from the font currently set on the graphics context, so the caller sets the
        // font first.
        FontMetrics fontMetrics = graphics2D.getFontMetrics(graphics2D.getFont());
        // Sums advance widths of every character, in the context's pixel units.
        return fontMetrics.charsWidth(text.toCharArray(), 0, text.length());
    }
    
    /**
     * 将 {@link WaterMarkParam} 转换为 {@link Watermark}
     * @param waterMarkParamList {@link List<WaterMarkParam>}
     * @return {@link List<Watermark>}
     * @throws Exception if any
     */
    @Override
    public List<Watermark> convertWatermarkParams(List<WaterMarkParam> waterMarkParamList) throws Exception {
        // One output model per setting that has text or image content; a setting with neither adds
        // nothing.
        List<Watermark> watermarkList = new ArrayList<>();
        for (WaterMarkParam waterMarkParam : waterMarkParamList) {
            // 文字水印对象
            TextWaterMark textWaterMark = waterMarkParam.getTextWaterMark();
            // 图像水印对象
            ImageWaterMark imageWaterMark = waterMarkParam.getImageWaterMark();
            // Page numbers become strings; a missing list stays null.
            String[] pages = null == waterMarkParam.getIndexList() ? null : waterMarkParam.getIndexList().stream().map(String::valueOf).toArray(String[]::new);
            // An empty list is turned into null as well, so empty and missing page lists reach the
            // model the same way.
            pages = null != pages && pages.length >= 1 ? pages : null;

            // Text wins over image when both are present, as in addWatermarkResources.
            if (null != textWaterMark) {
                // Font size goes from pixels to millimetres at the configured DPI, and the colour
                // is normalised to #RRGGBB before YHHelp appends the alpha.
                TextWatermark textWatermark = new TextWatermark(
                        textWaterMark.getContent(),
                        textWaterMark.getFontName(),
                        // 像素单位转为毫米
                        YHHelp.pixelsToMillimetres(this.dpi, textWaterMark.getFontSize()),
                        YHHelp.appendAlpha(hexColor(textWaterMark.getColor()), textWaterMark.getAlpha()),
                        null,
                        textWaterMark.getRotate(),
                        textWaterMark.getX(),
                        textWaterMark.getY(),
                        Align.getInstance(textWaterMark.getAlignX()),
                        Align.getInstance(textWaterMark.getAlignY())
                );
                // 重复水印
                textWatermark.setRepeat(textWaterMark.getRepeat());
                textWatermark.setPages(pages);
                watermarkList.add(textWatermark);
            } else if (null != imageWaterMark) {
                // 先检测图像数据格式，不在支持列表中则从图像数据描述中获取格式，仍取不到则报错
                String suffixes = "jpg,png,gif,tiff,tif,bmp,jpeg";
                // The image data string is decoded to raw bytes, which both the format check and
                // the model use.
                byte[] bytes = YHHelp.decodeBase64Image(imageWaterMark.getImageData());
                String suffix = MimeTypeDetector.getFileSuffix(new ByteArrayInputStream(bytes));
                // If the byte sniffing finds no suffix or one outside the listed formats, the
                // suffix declared in the data string is tried next.
                if (null == suffix || !suffixes.contains(suffix)) {
                    suffix = DataUriUtils.getImageSuffix(imageWaterMark.getImageData());
                    if (null == suffix) {
                        // Both detection paths failed, so the conversion aborts for the whole list
                        // rather than skipping this entry.
                        throw new RuntimeException("添加图像水印失败，建议水印图像数据格式为jpg/png");
                    }
                }
                ImageWatermark imageWatermark = new ImageWatermark(
                        new ImageWatermark.ImageData(bytes, suffix),
                        imageWaterMark.getRotate(),
                        null,
                        imageWaterMark.getX(),
                        imageWaterMark.getY(),
                        Align.getInstance(imageWaterMark.getAlignX()),
                        Align.getInstance(imageWaterMark.getAlignY())
                );
                // Alpha and repeat are set after construction; width and height are converted from
                // pixels to millimetres at the same DPI as the font size.
                imageWatermark.setAlpha(imageWaterMark.getAlpha());
                imageWatermark.setRepeat(imageWaterMark.getRepeat());
                imageWatermark.setWidth(YHHelp.pixelsToMillimetres(this.dpi, imageWaterMark.getWidth()));
                imageWatermark.setHeight(YHHelp.pixelsToMillimetres(this.dpi, imageWaterMark.getHeight()));
                imageWatermark.setPages(pages);
                watermarkList.add(imageWatermark);
            }
        }
        return watermarkList;
    }
    
    /**
     * 颜色转为 #RRGGBB（客户端颜色为 "r g b" 或 #RRGGBB）
     */
    private static String hexColor(String color) {
        // parseColor yields red, green and blue values; each is written as two uppercase hex
        // digits, e.g. 255 0 128 becomes #FF0080.
        int[] rgb = YHHelp.parseColor(color);
        return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }

    /**
     * 添加页面水印图层节点
     * @param uid UID参数
     * @param pageIndex 页面号（从零开始计）
     * @param docIndex 文档索引号
     * @return {@link Element}
     * @throws Exception if any
     */
    @Override
    @SuppressWarnings("unchecked")
    public Element createWatermarkLayerEle(String uid, Integer pageIndex, Integer docIndex) throws Exception {
        // 获取水印列表
        List<WaterMarkParam> waterMarkParamList = (List<WaterMarkParam>) cache.get(WaterMark.getWaterMarkKey(uid));
        // Uses the UID as passed in; a missing list means no layer and a null result.
        if (null != waterMarkParamList) {
            // 获取当前页面版式层的水印列表
            List<WaterMarkParam> waterMarkList = waterMarkParamList.stream()
                    .filter(waterMark -> new Integer(0).equals(waterMark.getWatermarkType()))
                    .collect(Collectors.toList());

            // 若有当前页面版式层的水印，创建对应的节点（Layer -> PathObject -> Pattern -> CellContent）
            if (waterMarkList.size() > 0) {
                // 从缓存中获取该文档已存的资源ID最大值
                AtomicInteger resMaxId = new AtomicInteger((Integer) cache.get(OFDCache.getDocumentMaxUnitIDKey(uid, docIndex)));

                // 创建页面版式层节点（Layer）
                Element layerEle = OfdXmlFactory.createOfdElement("Layer");

                // The counter is not written back to the cache in this method, so each call issues
                // IDs starting from the same cached maximum.
                for (WaterMarkParam waterMarkParam : waterMarkList) {
                    // 判断当前页面是否在该水印对象的删除页号范围内
                    boolean del = waterMarkParam.getDelIndexList().contains(pageIndex + 1);
                    // 判断当前页面是否在该水印对象的页号范围内
                    boolean inRange = null == waterMarkParam.getIndexList() || waterMarkParam.getIndexList().contains(pageIndex + 1);
                    // 页面需要添加该水印对象则创建水印节点
                    if (inRange && !del) {
                        // 获取页面尺寸
                        String physicalBox = getPageSize(uid, pageIndex, docIndex);
                        // getPageSize returns null when the file, OFD.xml or document root cannot
                        // be read.
                        if (StringUtils.isEmpty(physicalBox)) {
                            throw new RuntimeException("未取得OFD文件页面尺寸，添加水印失败！");
                        }
                        double[] pageSizeData = new double[2];
                        // PhysicalBox reads x y width height; only width and height are kept, e.g.
                        // 0 0 210 297 gives a 210 by 297 mm page.
                        pageSizeData[0] = Double.parseDouble(physicalBox.split(" ")[2]);
                        pageSizeData[1] = Double.parseDouble(physicalBox.split(" ")[3]);

                        // 创建文字水印或者图片水印页面对象（TextObject或者ImageObject）
                        Element watermarkObject;
                        if (null != waterMarkParam.getTextWaterMark()) {
                            // Both builders take the page size in millimetres for alignment and
                            // read their resource ID from the cached map.
                            watermarkObject = createTextWatermarkElement(waterMarkParam, uid, pageSizeData[0], pageSizeData[1]);
                        } else {
                            watermarkObject = createImageWatermarkElement(waterMarkParam,uid, pageSizeData[0], pageSizeData[1]);
                        }
                        // Each placed watermark uses two IDs from the counter, one here for the
                        // object and one for its PathObject.
                        watermarkObject.addAttribute("ID", resMaxId.incrementAndGet() + "").addAttribute("Alpha", waterMarkParam.getAlpha() + "");

                        // 创建水印路径节点（PathObject）
                        Element pathObject = OfdXmlFactory.createOfdElement("PathObject")
                                .addAttribute("ID", resMaxId.incrementAndGet() + "")
                                // 水印对象的位置和尺寸
                                .addAttribute("Boundary", watermarkObject.attributeValue("Boundary"))
                                .addAttribute("Fill", "true")
                                .addAttribute("Stroke", "false");
                        // 重复水印以PathObject节点平铺填充水印对象，减少页面对象
                        if (waterMarkParam.isRepeat()) {
                            // The object's Boundary is read back here; with repeat it starts at 0
                            // 0 unless rotation replaced it with the rotated bounding box, which
                            // can have a negative origin.
                            String boundary = watermarkObject.attributeValue("Boundary");
                            String[] split = boundary.split(" ");
                            double x = Double.parseDouble(split[0]);
                            double y = Double.parseDouble(split[1]);
                            double w = pageSizeData[0];
                            double h = pageSizeData[1];
                            // A positive start shifts the path left by one tile width plus gap and
                            // widens it by the same; e.g. x 5, tile width 40, gap 10 gives x -45
                            // and width page + 50.
                            if (x > 0) {
                                // 如果数据大于0，说明水印的起始点是右移的，那么x轴起始坐标要减去水印宽度
                                x -= Double.parseDouble(split[2]) + waterMarkParam.getPosition().getX();
                                w += Double.parseDouble(split[2]) + waterMarkParam.getPosition().getX();
                            } else if (x < 0) {
                                // 如果数据小于0，说明水印的起始点是左移的，填充宽度增加一个水印宽度
                                w += Double.parseDouble(split[2]) + waterMarkParam.getPosition().getX();
                            }
                            // A negative y start makes the path taller by one tile height plus the
                            // vertical gap, e.g. page 297, tile 20, gap 10 gives 327.
                            if (y < 0) {
                                h += Double.parseDouble(split[3]) + waterMarkParam.getPosition().getY();
                            }
                            // Example: page 210 by 297, Boundary -5 -3 40 20, gaps 10 and 10 give
                            // -5.0 -3.0 260.0 327.0.
                            boundary = x + " " + y + " " + w + " " + h;

                            // 水印对象的位置和尺寸
                            pathObject.addAttribute("Boundary", boundary);
                            // 在PathObject节点下创建AbbreviatedData节点
                            boundary = pathObject.attributeValue("Boundary");
                            String[] pathSplit = boundary.split(" ");
                            // The path is the rectangle of the fill area in its own coordinates,
                            // e.g. M 0 0 L 260.0 0 L 260.0 327.0 L 0 327.0.
                            StringBuilder abbreviatedDataStr = new StringBuilder("M 0 0 L ");
                            abbreviatedDataStr.append(pathSplit[2]).append(" 0 L ").
                                    append(pathSplit[2]).append(" ").
                                    append(pathSplit[3]).append(" L 0 ").
                                    append(pathSplit[3]);
                            Element abbreviatedData = OfdXmlFactory.createOfdTextElement("AbbreviatedData", abbreviatedDataStr.toString());
                            // 在PathObject节点下创建FillColor节点
                            Element fillColor = OfdXmlFactory.createOfdElement("FillColor");
                            // 在FillColor节点下创建Pattern节点
                            Element pattern = OfdXmlFactory.createOfdElement("Pattern");
                            // 水印对象的位置和尺寸
                            pathObject.addAttribute("Boundary", boundary);
                            // The cell object is moved to the origin of its tile while keeping its
                            // width and height; the Pattern then repeats it across the path.
                            split[0] = "0";
                            split[1] = "0";

                            // 填充区域的位置和尺寸
                            watermarkObject.addAttribute("Boundary", String.join(" ", split));
                            // 平铺宽、高
                            pattern.addAttribute("Width", split[2]).addAttribute("Height", split[3]);
                            // 水平和垂直间隔距离
                            if (waterMarkParam.isRepeat() && null != waterMarkParam.getPosition()) {
                                // XStep is the tile width plus the gap, rounded to two decimals,
                                // e.g. 40 + 10 gives 50.0; with no positive gap the attribute is
                                // left out.
                                if (waterMarkParam.getPosition().getX() > 0) {
                                    double xStep = YHHelp.round(waterMarkParam.getPosition().getX() + Double.parseDouble(split[2]), 2);
                                    pattern.addAttribute("XStep", xStep + "");
                                }
                                // YStep follows the same rule with the tile height and the
                                // vertical gap.
                                if (waterMarkParam.getPosition().getY() > 0) {
                                    double yStep = YHHelp.round(waterMarkParam.getPosition().getY() + Double.parseDouble(split[3]), 2);
                                    pattern.addAttribute("YStep", yStep + "");
                                }
                            }
                            // 创建平铺内容CellContent（水印对象块）
                            Element cellContent = OfdXmlFactory.createOfdElement("CellContent");
                            // Layer -> PathObject -> FillColor -> Pattern -> CellContent
                            cellContent.add(watermarkObject);
                            // The nesting order Pattern in FillColor in PathObject is built from
                            // the inside out before the path joins the layer.
                            pattern.add(cellContent);
                            fillColor.add(pattern);
                            pathObject.add(fillColor);
                            pathObject.add(abbreviatedData);
                            // A repeating watermark adds only one PathObject to the layer, however
                            // many tiles it shows.
                            layerEle.add(pathObject);
                        } else {
                            // 水印自定义任意角度位置
                            if (null != watermarkObject.attributeValue("CustomRotatePosition")) {
                                // When the object carries CustomRotatePosition, that value
                                // replaces its computed Boundary.
                                watermarkObject.addAttribute("Boundary", watermarkObject.attributeValue("CustomRotatePosition"));
                            }
                            layerEle.add(watermarkObject);
                        }
                    }
                }
                // A layer with no child means no watermark applied to this page, and null is
                // returned instead of an empty Layer.
                return null != layerEle.elements() && layerEle.elements().size() > 0 ? layerEle : null;
            }
        }
        return null;
    }
    
    /**
     * 删除水印
     * @param uid UID参数
     * @param pages 页码（从1开始）
     * @throws Exception if any
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeWaterMark(String uid, String pages) throws Exception {
        // 解密
        uid =  AESUtil.decryptFromBase64ToString(uid, "YOUR-16-BYTE-KEY");
        // The UID is decrypted with the token key and pages with the request body key; pages must
        // decrypt to one-based numbers separated by commas.
        uid = uid.split(AppConstants.UID_KEY)[0];
        pages = AESUtil.decryptFromBase64ToString(pages, "CHANGE_ME_AESKEY");
        List<WaterMarkParam> waterMarkParamList = (List<WaterMarkParam>) cache.get(WaterMark.getWaterMarkKey(uid));
        // Nothing happens when the UID has no watermark list or the decrypted pages are null.
        if (null != waterMarkParamList && null != pages) {
            String[] pageIndexList = pages.split(",");
            for (WaterMarkParam wp : waterMarkParamList) {
                // Only page-layer watermarks (type 0) get deletions; other types are left as they
                // are.
                if (wp.getWatermarkType() == 0) {
                    // Page numbers are appended without checking duplicates; a number with spaces,
                    // such as the second item in 1, 2, makes parseInt throw.
                    wp.getDelIndexList().addAll(Arrays.stream(pageIndexList).map(Integer::parseInt).collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * 生成下载OFD文档
     *
     * @param uid UID参数
     * @param downloadWatermark true 添加下载水印
     * @return 文件全路径
     * @throws Exception if any
     */
    @Override
    @SuppressWarnings("unchecked")
    public Path addWaterMark(String uid, boolean downloadWatermark) throws Exception {
        // 判断文件是否存在
        OFDAttach ofdAttach = (OFDAttach) cache.get(uid);
        // The source file path comes from the cached OFDAttach; without it nothing can be
        // produced.
        if (null == ofdAttach) {
            throw new RuntimeException("文件已失效！");
        }
        // The target name is the hash of the current settings, so the same settings give the same
        // file name beside the source file.
        String md5  = this.getCurrentWaterMarkMD5(uid);
        String sourcePath = ofdAttach.getFilePath();
        String targetFileName = md5 + ".ofd";
        Path targetPath = Paths.get(sourcePath).getParent().resolve(targetFileName);
        List<WaterMarkParam> watermarkList = (List<WaterMarkParam>) cache.get(WaterMark.getWaterMarkKey(uid));
        // 同名文件可能是之前下载时生成的，先删除，未绘制水印时不留下文件
        Files.deleteIfExists(targetPath);
        if (null != watermarkList && watermarkList.size() > 0) {
            logger.info("正在添加下载水印...");
            // Without download watermarks only type 0 entries are kept; the filter builds a new
            // list, though its entries are the same objects as in the fetched list.
            if (!downloadWatermark) {
                watermarkList = watermarkList.stream().filter(watermark -> new Integer(0).equals(watermark.getWatermarkType())).collect(Collectors.toList());
            }
            // 剔除不在范围内的页号
            trimPagesOutOfRange(sourcePath, watermarkList, uid);
            // Trimming can empty the list. In that case no file is written at the target path.
            if (watermarkList.size() > 0) {
                // Trimming has already replaced or reduced the page lists, so each model only
                // names pages that exist and are not deleted.
                List<Watermark> watermarks = this.convertWatermarkParams(watermarkList);
                // 添加水印
                SCLayoutEditor.getInstance("").addWatermarkToOFD(sourcePath, targetPath.toAbsolutePath().toString(), watermarks);
            }
        }
        // The path is returned whether or not a file was written to it.
        return targetPath;
    }

    /**
     * page范围控制
     *
     * @param sourcePath 源OFD文件
     * @param watermarkList 水印参数
     * @param uid UID参数
     * @throws Exception if any
     */
    @SuppressWarnings("unchecked")
    private void trimPagesOutOfRange(String sourcePath, List<WaterMarkParam> watermarkList, String uid)throws Exception {
        // 总页数
        int pageCount = 0;
        // 获取OFD文档入口文件名
        Map<String, Integer> permissionsMap = (Map<String, Integer>) EHcacheUtil.getInstance().get(OFDCache.getOFDPermissionKey(uid));
        // The first entry in the map's iteration order whose value is 0 names the document entry
        // file to count pages from.
        String entrance = null;
        for (Map.Entry<String, Integer> entry : permissionsMap.entrySet()) {
            if (0 == entry.getValue()) {
                entrance = entry.getKey();
                break;
            }
        }
        // The entry file is read from the source package itself, not from cached XML.
        byte[] bytes = ZipUtils.readEntryBytes(sourcePath, entrance);
        // The entry file named by the permissions map must exist in the package.
        if (null == bytes) {
            throw new RuntimeException("处理OFD下载水印异常，OFD文档入口文件【" + entrance + "】不存在！");
        }
        Document document = OfdXmlFactory.parseXml(new String(bytes, StandardCharsets.UTF_8));
        // Without a Pages element the count stays 0 and no list is trimmed.
        if (null != document.getRootElement().element("Pages")) {
            List<Element> pages = document.getRootElement().element("Pages").elements("Page");
            pageCount = null == pages ? 0 : pages.size();
        }
        // 注：这里的页号是从1开始的，页号列表IndexList中需剔除删除页号列表DelIndexList中的页号
        if (pageCount > 0) {
            List<WaterMarkParam> removes = new ArrayList<>();
            for (WaterMarkParam waterMarkParam : watermarkList) {
                // An explicit page list only loses the page numbers listed for deletion.
                if (null != waterMarkParam.getIndexList() && waterMarkParam.getIndexList().size() >= 1) {
                    waterMarkParam.getIndexList().removeAll(waterMarkParam.getDelIndexList());
                } else {
                    // 该水印未设置添加页号，获取所有页号
                    Set<Integer> indexSet = new HashSet<>();
                    // A setting without pages is expanded to every page, e.g. 3 pages with
                    // deletions [2] gives [1, 3].
                    for (int i = 0; i < pageCount; i++) {
                        indexSet.add(i + 1);
                    }
                    // 移除指定删除页号
                    indexSet.removeAll(waterMarkParam.getDelIndexList());
                    waterMarkParam.setIndexList(new ArrayList<>(indexSet));
                }
                // Any setting left with no page is dropped so no empty watermark reaches the
                // converter.
                if (waterMarkParam.getIndexList().size() < 1) {
                    // 剔除
                    removes.add(waterMarkParam);
                }
            }
            // Entries are removed from the list passed in, which is the list addWaterMark goes on
            // to convert.
            watermarkList.removeAll(removes);
        }
    }

    /**
     * 获取页面尺寸
     *
     * @param uid UID参数
     * @param pageIndex 页面索引
     * @param docIndex 文档索引
     * @return 页面尺寸
     * @throws Exception if any
     */
    private String getPageSize(String uid, int pageIndex, int docIndex) throws Exception {
        // Each step that fails to read data ends in a null result.
        OFDAttach ofdAttach = (OFDAttach) cache.get(uid);
        if (null != ofdAttach) {
            byte[] ofdBytes = ZipUtils.readEntryBytes(ofdAttach.getFilePath(), "OFD.xml");
            if (null != ofdBytes) {
                Document document = OfdXmlFactory.parseXml(new String(ofdBytes, StandardCharsets.UTF_8));
                List<Element> docBodies = document.getRootElement().elements("DocBody");
                // 文档入口文件
                Element docBody = docBodies.get(docIndex);
                String docRoot = YHHelp.stripLeadingSlash(docBody.element("DocRoot").getTextTrim());

                // 读取文档描述文件
                byte[] bytes = ZipUtils.readEntryBytes(ofdAttach.getFilePath(), docRoot);
                if (null != bytes) {
                    Document docDocument = OfdXmlFactory.parseXml(new String(bytes, StandardCharsets.UTF_8));
                    // The document-wide PhysicalBox from CommonData/PageArea is the default size.
                    String physicalBox = docDocument.getRootElement().element("CommonData").element("PageArea").element("PhysicalBox").getTextTrim();
                    // 获取BaseLoc节点地址
                    List<Element> pages = docDocument.getRootElement().element("Pages").elements("Page");
                    // A page index past the page list keeps the document-wide size.
                    if (null != pages && pages.size() > pageIndex) {
                        Element pageEle = pages.get(pageIndex);
                        // BaseLoc is resolved against the document root to find the page's own
                        // file in the package.
                        String baseLocFilePath = YHHelp.resolvePath(pageEle.attributeValue("BaseLoc"), docRoot);
                        byte[] baseLocBytes = ZipUtils.readEntryBytes(ofdAttach.getFilePath(), baseLocFilePath);
                        if (null != baseLocBytes) {
                            Document locDocDocument = OfdXmlFactory.parseXml(new String(baseLocBytes, StandardCharsets.UTF_8));
                            // 优先使用页面文件中的页面区域，没有则使用文档公共页面区域
                            if (null != locDocDocument.getRootElement().element("Area")) {
                                // A page Area overrides the document default, so pages of mixed
                                // sizes are measured one by one.
                                physicalBox = locDocDocument.getRootElement().element("Area").element("PhysicalBox").getTextTrim();
                            }
                        }
                    }
                    return physicalBox;
                }
            }
        }
        return null;
    }
    
    /**
     * 生成文字水印页面对象节点
     * @param waterMarkParam {@link WaterMarkParam}
     * @param uid 缓存key
     * @param canvasWidth 画布宽（单位：毫米）
     * @param canvasHeight 画布高（单位：毫米）
     * @return {@link Element}
     */
    @SuppressWarnings("unchecked")
    private Element createTextWatermarkElement(WaterMarkParam waterMarkParam, String uid, double canvasWidth, double canvasHeight) {
        // 获取水印字体映射关系
        String watermarkResIDMapKey = WaterMark.getWatermarkResIDMapKey(uid);
        // The map is the one filled by addWatermarkResources.
        Map<String, Integer> resMapping = (Map<String, Integer>) cache.get(watermarkResIDMapKey);

        TextWaterMark textWaterMark = waterMarkParam.getTextWaterMark();
        // The font ID is looked up by font name; unboxing to int needs an entry for that name.
        int fontId = resMapping.get(textWaterMark.getFontName());
        // Font size in pixels becomes millimetres at the configured DPI and also serves as the
        // object height.
        double fontSize = YHHelp.pixelsToMillimetres(this.dpi, textWaterMark.getFontSize());

        // 创建FillColor子节点
        int[] rgb = YHHelp.parseColor(textWaterMark.getColor());
        // OFD colour values are space-separated decimal components, e.g. 255 0 0 for red.
        Element fillColor = OfdXmlFactory.createOfdElement("FillColor").addAttribute("Value", rgb[0] + " " + rgb[1] + " " + rgb[2]);

        // 创建TextCode文字子节点
        Element textCode = OfdXmlFactory.createOfdElement("TextCode");
        String text = textWaterMark.getContent();
        // 单个字符间距集合
        String[] charGaps = new String[text.length()];
        char[] chars = text.toCharArray();
        // 文本宽度初始化
        double contentWidth = 0.0;
        // Width is estimated, not measured: a character whose default-charset encoding is one byte
        // counts half the font size, others count the full size.
        for (int i = 0; i < text.length(); i++) {
            // 每个文字间距（单位:mm）
            double charWidth = fontSize;
            // 判断字符是否为单字节字符（汉字为双字节），若是则宽度减半
            if (String.valueOf(chars[i]).getBytes().length < 2) {
                // Example: font size 10 mm and text AB followed by one CJK character gives DeltaX
                // 5.0 5.0 10.0 and a width of 20.0, when the platform charset encodes that
                // character in more than one byte.
                charWidth = charWidth / 2;
            }
            // 将每个字符宽（保留4位小数）放入数组
            charGaps[i] = YHHelp.round(charWidth, 4) + "";
            // 累加每个字符宽
            contentWidth += YHHelp.round(charWidth, 4);
        }
        // 设置DeltaX属性，表示每个字符的x坐标增量
        textCode.addAttribute("DeltaX", String.join(" ", charGaps));

        // 文字基线的y坐标为字号*0.879
        textCode.addAttribute("Y", YHHelp.round(fontSize * 0.879, 4) + "");

        // 设置元素的文本
        textCode.setText(textWaterMark.getContent());

        // 计算水印在 x 和 y 方向上的偏移量，以实现水印的对齐方式
        Double alignX = YHHelp.alignOffset(canvasWidth, contentWidth, waterMarkParam.getPosition().getAlignX());
        // The estimated text width and the font size are the sizes used for horizontal and
        // vertical alignment.
        Double alignY = YHHelp.alignOffset(canvasHeight, fontSize, waterMarkParam.getPosition().getAlignY());

        // Without an alignment the offset is used as an absolute position; with one it is added to
        // the aligned start.
        Double waterMarkX = null == alignX ? waterMarkParam.getPosition().getX() : alignX + waterMarkParam.getPosition().getX();
        Double waterMarkY = null == alignY ? waterMarkParam.getPosition().getY() : alignY + waterMarkParam.getPosition().getY();
        // A repeating watermark starts at the origin; its spacing is applied later by the Pattern
        // steps.
        if (waterMarkParam.isRepeat()) {
            waterMarkX = 0.0;
            waterMarkY = 0.0;
        }

        // 创建TextObject子节点
        String boundary = waterMarkX + " " + waterMarkY + " " + contentWidth + " " + fontSize;
        // Identity CTM, since TextCode coordinates are already in millimetres; Boundary is x y
        // width fontSize.
        Element textObject = OfdXmlFactory.createOfdElement("TextObject")
                .addAttribute("Font", fontId + "")
                .addAttribute("Fill", "true")
                .addAttribute("Boundary", boundary)
                .addAttribute("CTM", "1 0 0 1 0 0")
                .addAttribute("Size", fontSize + "");
        // FillColor is added before TextCode.
        textObject.add(fillColor);
        textObject.add(textCode);
        // Text uses the rotation stored on the settings object, while the image builder reads it
        // from the image watermark.
        if (waterMarkParam.getRotate() != 0) {
            applyRotation(textObject, contentWidth, fontSize, waterMarkParam.getRotate(), false, waterMarkX, waterMarkY);
        }
        return textObject;
    }
    
    /**
     * 生成图片水印页面对象节点
     * @param waterMarkParam {@link WaterMarkParam}
     * @param uid 缓存key
     * @param canvasWidth 画布宽（单位：毫米）
     * @param canvasHeight 画布高（单位：毫米）
     * @return {@link Element}
     */
    @SuppressWarnings("unchecked")
    private Element createImageWatermarkElement(WaterMarkParam waterMarkParam, String uid, double canvasWidth, double canvasHeight) {
        // 获取水印资源映射关系
        String watermarkResIDMapKey = WaterMark.getWatermarkResIDMapKey(uid);
        // The image resource ID is found by the settings' resource key, which is the key
        // addWatermarkResources stored it under.
        Map<String, Integer> resMapping = (Map<String, Integer>) cache.get(watermarkResIDMapKey);

        ImageWaterMark imageWaterMark = waterMarkParam.getImageWaterMark();
        // 图像实际宽（单位：毫米）
        double imageActualWidth = YHHelp.round(YHHelp.pixelsToMillimetres(dpi, imageWaterMark.getWidth()), 4);
        // 图像实际高（单位：毫米）
        double imageActualHeight = YHHelp.round(YHHelp.pixelsToMillimetres(dpi, imageWaterMark.getHeight()), 4);

        // 计算对齐偏移量
        Double alignX = YHHelp.alignOffset(canvasWidth, imageActualWidth, waterMarkParam.getPosition().getAlignX());
        // Alignment uses the image size in millimetres, rounded to four decimals.
        Double alignY = YHHelp.alignOffset(canvasHeight, imageActualHeight, waterMarkParam.getPosition().getAlignY());

        Double waterMarkX = null == alignX ? waterMarkParam.getPosition().getX() : alignX + waterMarkParam.getPosition().getX();
        Double waterMarkY = null == alignY ? waterMarkParam.getPosition().getY() : alignY + waterMarkParam.getPosition().getY();
        // Repeating images also start at the origin so the Pattern can place them.
        if (waterMarkParam.isRepeat()) {
            waterMarkX = 0.0;
            waterMarkY = 0.0;
        }

        // 创建ImageObject子节点
        String boundary = waterMarkX + " " + waterMarkY + " " + imageActualWidth + " " + imageActualHeight;
        // 创建图像节点
        int resourceID = resMapping.get(waterMarkParam.getWatermarkResIDKey());
        // The image's resource ID must already be in the map, since unboxing a missing entry
        // fails.
        Element imageObject = OfdXmlFactory.createOfdElement("ImageObject");
        // The CTM scales the unit image to its size, e.g. 40 by 20 mm gives 40.0 0 0 20.0 0 0.
        imageObject.addAttribute("ResourceID", resourceID + "")
                .addAttribute("Boundary", boundary)
                .addAttribute("CTM", imageActualWidth + " 0 0 " + imageActualHeight + " 0 0");
        // 根据指定旋转角度计算区域的坐标
        if (imageWaterMark.getRotate() != 0) {
            // Rotation replaces both Boundary and CTM; the image variant picks a different matrix
            // builder from the text one.
            applyRotation(imageObject, imageActualWidth, imageActualHeight, imageWaterMark.getRotate(), true, waterMarkX, waterMarkY);
        }
        return imageObject;
    }

    /**
     * 元素添加旋转属性
     * 
     * @param element 页面对象元素
     * @param contentWidth 内容宽
     * @param contentHeight 内容高
     * @param angle 旋转角度
     * @param isImage 是否为图像对象
     * @param watermarkX 水印X偏移
     * @param watermarkY 水印Y偏移
     */
    private void applyRotation(Element element, double contentWidth, double contentHeight, double angle, boolean isImage, double watermarkX, double watermarkY) {
        // The angle is normalised first, and the bounding-box helper receives it cast to int, so
        // 45.7 becomes 45 there.
        double rotate = YHHelp.normalizeAngle(angle);
        double[] overlap = YHHelp.rotatedRectBounds(watermarkX, watermarkY, contentWidth, contentHeight, (int)rotate);
        double overlapW = overlap[2];
        double overlapH = overlap[3];
        // Boundary becomes the box that encloses the rotated content, so it can be larger than the
        // content and start at a negative offset.
        element.addAttribute("Boundary", overlap[0] + " " + overlap[1] + " " + overlapW + " " + overlapH);
        double radians = Math.toRadians(rotate);
        Double[] matrix;
        if (isImage) {
            // Images and text use different matrix builders, selected by the isImage flag.
            matrix = YHHelp.rotationMatrix(radians, overlapW, overlapH, contentWidth, contentHeight);
        } else {
            matrix = YHHelp.affineRotationMatrix(radians, overlapW, overlapH, contentWidth, contentHeight);
        }
        // The six matrix values are written in order as the CTM, overwriting the one set by the
        // caller.
        element.addAttribute("CTM", matrix[0] + " " + matrix[1] + " " + matrix[2] + " " + matrix[3] + " " + matrix[4] + " " + matrix[5]);
    }
}
